package com.pridaro.lothub.ui.addvehicle

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.atomic.AtomicInteger

/**
 * Per-frame decode: a VIN from a QR code is authoritative and emitted at once;
 * a VIN from free-text OCR must pass the check digit AND read back the same in
 * two consecutive frames ([pendingOcrVin]) before it's emitted.
 */
internal class VinAnalyzer(
    private val scanner: BarcodeScanner,
    private val textRecognizer: TextRecognizer,
    private val onVin: (String) -> Unit,
) : ImageAnalysis.Analyzer {
    /** Frame counter picking an extra 90° slot: 0 → 0°, 1 → 90°, 2 → 180°, 3 → 270°. */
    private var frameIndex = 0

    /** OCR-derived VIN awaiting a matching reading in the next frame before acting. */
    private var pendingOcrVin: String? = null

    @ExperimentalGetImage
    override fun analyze(imageProxy: ImageProxy) {
        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            // CameraX delivers no further frames to the analyzer until this one is closed.
            imageProxy.close()
            return
        }
        // Sensor orientation plus a frame-driven 90° slot, so successive frames
        // cover every orientation without the rep rotating the phone.
        val rotationSlot = frameIndex % 4
        frameIndex++
        val rotation = (rotationSlot * 90 + imageProxy.imageInfo.rotationDegrees) % 360
        val image = InputImage.fromMediaImage(mediaImage, rotation)

        // Both decoders report independently; the reading is acted on only once
        // BOTH have completed.
        var barcodeVin: String? = null
        var ocrVin: String? = null
        // One count per decoder, so the order in which they complete doesn't matter.
        val pending = AtomicInteger(2)

        scanner
            .process(image)
            .addOnSuccessListener { barcodes ->
                for (barcode in barcodes) {
                    // The first barcode whose payload yields a VIN wins; the rest are ignored.
                    val vin = VinQrPayload.extractVin(barcode.rawValue)
                    if (vin != null) {
                        barcodeVin = vin
                        break
                    }
                }
            }.addOnCompleteListener {
                // Whichever decoder completes second calls handleReading, exactly once. Complete
                // listeners fire on failure too, so the frame is always closed.
                if (pending.decrementAndGet() == 0) handleReading(barcodeVin, ocrVin, imageProxy)
            }

        textRecognizer
            .process(image)
            .addOnSuccessListener { text ->
                ocrVin =
                    VinNormalizer
                        .candidates(text.text)
                        .firstOrNull { VinNormalizer.passesCheckDigit(it) }
            }.addOnCompleteListener {
                if (pending.decrementAndGet() == 0) handleReading(barcodeVin, ocrVin, imageProxy)
            }
    }

    private fun handleReading(
        barcodeVin: String?,
        ocrVin: String?,
        imageProxy: ImageProxy,
    ) {
        try {
            // QR is authoritative: emit immediately and drop any OCR progress.
            val exact = barcodeVin
            if (exact != null) {
                // Cleared so an earlier OCR reading can't pair with a later one.
                pendingOcrVin = null
                onVin(exact)
                return
            }

            // The OCR path: the same check-digit-valid candidate must read back
            // in two frames in a row before it's emitted.
            val candidate = ocrVin ?: return
            if (candidate == pendingOcrVin) {
                // Cleared after emitting, so the same text needs two more matching readings to
                // emit again.
                pendingOcrVin = null
                onVin(candidate)
            } else {
                pendingOcrVin = candidate
            }
        } finally {
            // Close after the whole frame processing is done.
            imageProxy.close()
        }
    }
}
