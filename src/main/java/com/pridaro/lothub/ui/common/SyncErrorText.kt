package com.pridaro.lothub.ui.common

/**
 * Maps a photo-sync reason code to user-facing copy. Unknown or missing codes get a
 * generic message.
 */
internal fun syncErrorMessage(reason: String?): String = when (reason) {
    "no_photos", "no_photos_to_send" -> "There are no photos to save yet."
    "too_many", "too_many_photos", "too_many_new" ->
        "Too many photos for one send (max 60 new)."
    "oversize", "payload_too_large", "file_too_large", "photos_too_large" ->
        "Those photos are too large."
    "auth" -> "Please sign in again, then try saving."
    "unavailable" -> "Couldn't reach the listing service right now. Try again."
    "processing" -> "A previous save is still finishing. Try again in a moment."
    "existing_unavailable" -> "Couldn't load this car's current photos. Tap Retry, then Save."
    "unknown_dealer" -> "This vehicle isn't linked to a store yet, so it can't be saved."
    "missing_files" -> "Some photos didn't upload. Reopen the car and try again."
    "filename_collision", "filename_mismatch", "photo_not_on_car" ->
        "This car's photos changed on the server — reopen the car and try again."
    "identity_conflict" -> "We couldn't match this vehicle on the listing. Reopen the car and try again."
    "not_keepable" -> "One or more listing photos couldn't be identified. Reopen the car and try again."
    "bad_request" -> "Something was off with the save. Try again."
    else -> "Something went wrong saving to the listing. Try again."
}

/** Maps a video-upload reason code to user-facing copy. */
fun videoSyncErrorMessage(reason: String?): String = when (reason) {
    "no_clips" -> "There are no clips to upload yet."
    "unavailable" -> "Couldn't reach the video service right now. Try again."
    "too_many" -> "Too many clips for one upload (max 20)."
    "upload_failed" -> "A clip didn't finish uploading. Tap Retry to send again."
    "stale_set" -> "This car's video changed on the server — reopen the car and try again."
    "no_store" -> "This vehicle isn't linked to a store yet, so its video can't be saved."
    "clip_unreadable" -> "One clip won't upload from this phone. Re-shoot or remove it, then upload again."
    "auth" -> "Please sign in again, then try again."
    else -> "Something went wrong uploading the video. Try again."
}
