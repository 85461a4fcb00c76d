/*
 * Stand-in for CameraX's core use cases (the camera can't be had here): Preview shows frames on
 * its surface provider, ImageAnalysis hands frames to its analyzer on the given executor, keeping
 * only the latest while one is still open. Only the members the widget calls, plus what the
 * stand-in camera provider needs to feed them.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.media.Image
import java.util.concurrent.Executor

@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    override fun close()
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector(LENS_FACING_FRONT)
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector(LENS_FACING_BACK)
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {
    /** Receives each frame to show. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    @Volatile private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    fun show(frame: Bitmap) = surfaceProvider?.onFrame(frame)

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor(private val strategy: Int) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    @Volatile private var last: FrameProxy? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Hands a frame to the analyzer; with KEEP_ONLY_LATEST a frame is dropped while the last is open. */
    internal fun offer(frame: FrameProxy) {
        val target = analyzer ?: return frame.close()
        if (strategy == STRATEGY_KEEP_ONLY_LATEST && last?.closed == false) return frame.close()
        last = frame
        runCatching { executor?.execute { target.analyze(frame) } }.onFailure { frame.close() }
    }

    class Builder {
        private var strategy = STRATEGY_KEEP_ONLY_LATEST
        fun setBackpressureStrategy(strategy: Int) = apply { this.strategy = strategy }
        fun build() = ImageAnalysis(strategy)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val STRATEGY_BLOCK_PRODUCER = 1
    }
}

/** A captured frame: its media image, its picture and whether the analyzer has closed it. */
internal class FrameProxy(override val image: Image, private val bitmap: Bitmap) : ImageProxy {
    @Volatile var closed = false
    override val imageInfo = object : ImageInfo {
        override val rotationDegrees = 0
    }

    override fun toBitmap(): Bitmap = bitmap

    override fun close() {
        closed = true
    }
}
