/*
 * Stand-in for CameraX's ProcessCameraProvider (the camera can't be had here). Binding use cases
 * to a lifecycle starts a camera thread that, about 30 times a second until unbound or the
 * lifecycle ends, captures CameraScene: a bitmap of the scene's light with a SceneFrame as its
 * media image, shown on the Preview and handed to the ImageAnalysis.
 */
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.CameraSelector
import androidx.camera.core.FrameProxy
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import stubs.camera.CameraScene
import stubs.camera.SceneFrame

class ProcessCameraProvider private constructor() {
    @Volatile private var camera: Thread? = null

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        if (!CameraScene.hasCamera) throw IllegalArgumentException("No available camera can be found.")
        unbindAll()
        lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbindAll()
        })
        val thread = Thread {
            while (camera === Thread.currentThread()) {
                val light = CameraScene.light
                val bitmap = Bitmap.createBitmap(CameraScene.WIDTH, CameraScene.HEIGHT, Bitmap.Config.ARGB_8888)
                    .apply { eraseColor(Color.rgb(light, light, light)) }
                val frame = FrameProxy(SceneFrame(CameraScene.face, light), bitmap)
                useCases.filterIsInstance<Preview>().forEach { it.show(bitmap) }
                useCases.filterIsInstance<ImageAnalysis>().firstOrNull()?.offer(frame) ?: frame.close()
                runCatching { Thread.sleep(33) }
            }
        }.apply { isDaemon = true; name = "stand-in-camera" }
        camera = thread
        thread.start()
    }

    fun unbindAll() {
        camera = null
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(instance) }
    }
}
