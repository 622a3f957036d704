package com.pridaro.lothub.ui.addvehicle

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.text.TextRecognizer
import java.util.concurrent.ExecutorService

/**
 * Tears down a ScannerPreview()'s resources when the composable leaves the
 * composition: unbinds any remaining camera use cases, shuts down the analysis
 * executor, and closes both on-device recognizers. Each step's failure is ignored.
 */
internal class ScannerPreviewDisposable(
    private val scope: DisposableEffectScope,
    private val providerRef: MutableState<ProcessCameraProvider?>,
    private val analysisExecutor: ExecutorService,
    private val scanner: BarcodeScanner,
    private val textRecognizer: TextRecognizer,
) : DisposableEffectResult {
    override fun dispose() {
        // Each step is wrapped separately so one failure does not skip the rest. Unbinding first
        // stops frames reaching the analyzer before anything else closes.
        runCatching { providerRef.value?.unbindAll() }
        // Queued analysis tasks may still finish; this does not wait for them.
        runCatching { analysisExecutor.shutdown() }
        runCatching { scanner.close() }
        runCatching { textRecognizer.close() }
    }
}
