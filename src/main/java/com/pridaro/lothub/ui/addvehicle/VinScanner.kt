package com.pridaro.lothub.ui.addvehicle

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.pridaro.lothub.ui.theme.Spacing
import java.util.concurrent.Executors

/**
 * The VIN capture step: the back camera's preview, read frame by frame by [VinAnalyzer] (barcode
 * and printed text), with a way to type the VIN instead. Asks for the camera permission first.
 */
@Composable
fun VinScanner(
    onVinScanned: (String) -> Unit,
    onEnterVinManually: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    var hasCamera by remember { mutableStateOf(cameraGranted(context)) }
    val askCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasCamera = it }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-checked on resume, for a rep who comes back from granting it in the system settings.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) hasCamera = cameraGranted(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    Column(
        modifier = modifier.fillMaxSize().padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (hasCamera) {
            ScannerPreview(
                onVin = onVinScanned,
                modifier = Modifier.fillMaxWidth().weight(1f).clip(MaterialTheme.shapes.medium),
            )
            Text("Point the camera at the VIN barcode or the VIN plate.", textAlign = TextAlign.Center)
        } else {
            Text("Allow camera access to scan the VIN.", textAlign = TextAlign.Center)
            Button(onClick = { askCamera.launch(Manifest.permission.CAMERA) }) { Text("Allow camera") }
        }
        OutlinedButton(onClick = onEnterVinManually, modifier = Modifier.fillMaxWidth()) { Text("Enter VIN manually") }
    }
}

private fun cameraGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/** Binds the preview and the analysis to the screen's lifecycle; [ScannerPreviewDisposable] tears them down. */
@Composable
private fun ScannerPreview(onVin: (String) -> Unit, modifier: Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnVin by rememberUpdatedState(onVin)
    val previewView = remember { PreviewView(context) }
    val providerRef = remember { mutableStateOf<ProcessCameraProvider?>(null) }
    DisposableEffect(lifecycleOwner) {
        val analysisExecutor = Executors.newSingleThreadExecutor()
        val scanner = BarcodeScanning.getClient()
        val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        val analysis = ImageAnalysis.Builder().build()
        analysis.setAnalyzer(analysisExecutor, VinAnalyzer(scanner, textRecognizer) { vin -> currentOnVin(vin) })
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            val provider = future.get()
            providerRef.value = provider
            provider.unbindAll()
            provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
        }, ContextCompat.getMainExecutor(context))
        ScannerPreviewDisposable(this, providerRef, analysisExecutor, scanner, textRecognizer)
    }
    AndroidView(factory = { previewView }, modifier = modifier)
}
