/*
 * Binds a CameraX preview and an image-analysis stream to a lifecycle and passes each analysis
 * frame to the onFrame callback. start fetches the camera provider asynchronously, binds on the
 * main thread, and reports success or the error through onReady. switchFacing rebinds with the
 * other camera, and stop unbinds everything and shuts down the analysis executor. Frames arrive
 * one at a time on a single background thread.
 */
package ng.netapps.kycinsight.liveness

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CameraX wrapper that drives an [ImageAnalysis] + [Preview] on
 * the provided [LifecycleOwner]. Emits [ImageProxy] frames to the
 * supplied callback.
 */
class LivenessCameraSession(private val context: Context) {

    enum class Facing { FRONT, BACK }

    /**
     * A single thread, so frames are analyzed serially. start replaces it when an earlier stop has
     * shut it down.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var analysis: ImageAnalysis? = null
    var facing: Facing = Facing.FRONT
        private set

    private val running = AtomicBoolean(false)

    val previewUseCase: Preview? get() = preview

    var onFrame: ((ImageProxy) -> Unit)? = null

    fun start(
        lifecycleOwner: LifecycleOwner,
        previewSurfaceProvider: Preview.SurfaceProvider,
        facing: Facing = Facing.FRONT,
        onReady: (Throwable?) -> Unit,
    ) {
        this.facing = facing
        if (executor.isShutdown || executor.isTerminated) {
            executor = Executors.newSingleThreadExecutor()
        }
        val future = ProcessCameraProvider.getInstance(context)
        // Runs on the main executor once the provider is ready. A binding failure goes to onReady
        // instead of being thrown.
        future.addListener({
            try {
                cameraProvider = future.get()
                bind(lifecycleOwner, previewSurfaceProvider)
                running.set(true)
                onReady(null)
            } catch (t: Throwable) {
                onReady(t)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun switchFacing(lifecycleOwner: LifecycleOwner, previewSurfaceProvider: Preview.SurfaceProvider): Boolean {
        // Returns false when there is no provider, that is, before start completes or after stop.
        val provider = cameraProvider ?: return false
        facing = if (facing == Facing.FRONT) Facing.BACK else Facing.FRONT
        provider.unbindAll()
        bind(lifecycleOwner, previewSurfaceProvider)
        return true
    }

    fun stop() {
        running.set(false)
        cameraProvider?.unbindAll()
        cameraProvider = null
        analysis = null
        preview = null
        executor.shutdown()
    }

    private fun bind(lifecycleOwner: LifecycleOwner, previewSurfaceProvider: Preview.SurfaceProvider) {
        val provider = cameraProvider ?: return
        provider.unbindAll()

        val newPreview = Preview.Builder().build()
        newPreview.setSurfaceProvider(previewSurfaceProvider)
        preview = newPreview

        val newAnalysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        newAnalysis.setAnalyzer(executor) { imageProxy ->
            dispatchFrame(imageProxy)
        }
        analysis = newAnalysis

        val cameraSelector = if (facing == Facing.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA
        else CameraSelector.DEFAULT_BACK_CAMERA

        // Binds both use cases together. bindToLifecycle throws when no camera matches the
        // selector.
        provider.bindToLifecycle(lifecycleOwner, cameraSelector, newPreview, newAnalysis)
    }

    private fun dispatchFrame(proxy: ImageProxy) {
        // Reads the callback once so the null check and the call use the same value. When a
        // callback is present, it owns the frame and must close it.
        val cb = onFrame
        if (cb == null) {
            // No consumer: release the frame so CameraX can deliver the next one.
            proxy.close()
            return
        }
        try {
            cb(proxy)
        } catch (t: Throwable) {
            // Release the frame before propagating the failure.
            runCatching { proxy.close() }
            throw t
        }
    }
}
