package com.garbenor.waiqing.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.os.Build
import android.util.Log
import android.util.Rational
import android.view.Surface
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CameraX 轻量封装：
 *
 * bind / unbind / 前后摄切换 / 拍照 / 图像分析 / 闪光灯与变焦 / 超广角切换。
 *
 * 设计要点：
 *
 * - 单一链 [Preview] + [ImageCapture] + [ImageAnalysis]，三路 在 [bindCamera] / [doBind] 一次性绑定。
 *   ImageAnalysis 由调用方按需 [setAnalyzer]。
 * - [useSquareViewPort] 为 true 时三路共享 1:1 [ViewPort]。
 * - `isUnbinding` 标志 + [lifecycleObserver] 在 owner DESTROYED 时 unbind 并置 isUnbinding，
 *   bindCamera 的 listener、[doBind] 与各回调派发都以此为闸门防 use-after-destroy。
 *
 * 单次调用生命周期：
 * ```
 * val helper = CameraXHelper(lifecycleOwner, previewView)
 * helper.bindCamera(facing = CameraSelector.LENS_FACING_FRONT) {
 *     helper.setAnalyzer(executor, analyzer)
 * }
 * helper.takePictureToFile(file, {}, {})
 * helper.setZoomRatio(1.5f)
 * helper.switchLens()
 * ```
 *
 * @param owner 透传给 bindToLifecycle 的生命周期 owner，常见是 Fragment / Activity。
 * @param previewView Preview surface 容器，所有需要 context 的操作 走它的 `context`。
 */
class CameraXHelper(
    private val owner: LifecycleOwner,
    private val previewView: PreviewView,
) {

    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var imageAnalysis: ImageAnalysis? = null
    private var camera: Camera? = null

    // true 时三路 use case 共享 1:1 ViewPort，下次 bind 生效
    @JvmField
    var useSquareViewPort: Boolean = false

    // 1=back, 0=front（CameraSelector 常量）
    private var lensFacing: Int = CameraSelector.LENS_FACING_BACK

    /**
     * Written by unbind and onDestroy, and read in posted tasks and capture callbacks.
     */
    @Volatile
    private var isUnbinding = false

    // 防止 拍照 in-flight 期间切摄像头 / 重复点快门
    private val isTakingPicture = AtomicBoolean(false)

    // ImageProxy 解码用的后台单线程：独立于 UI，owner 销毁时关闭
    private val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * 拍照结果：用于 takePictureToBitmap 的回调承载。
     *
     * 注意：onBitmap 在主线程回调，bitmap 由调用方负责 [Bitmap.recycle]。
     */
    interface BitmapCallback {
        fun onBitmap(bitmap: Bitmap, rotation: Int)
        fun onError(e: Throwable) {
            Log.e(TAG, "BitmapCallback default onError", e)
        }
    }

    /**
     * 绑定到 owner 生命周期并启动预览 + 拍照 + 分析三路。
     *
     * isUnbinding 已置位（owner 已销毁或调用过 [unbind]）时不再绑定。
     *
     * 切摄像头：传入新的 [facing] 值再调用 本函数 即可——内部用 [ProcessCameraProvider.unbindAll]
     * 清空所有 use case 后 重新 bindToLifecycle。
     */
    @JvmOverloads
    fun bindCamera(facing: Int = CameraSelector.LENS_FACING_BACK, onReady: Runnable? = null) {
        // Stored before the provider is ready, and the pending doBind reads the field rather than
        // this parameter. A switchLens call made before binding finishes therefore changes which
        // lens gets bound.
        lensFacing = facing
        val context = previewView.context
        val future = ProcessCameraProvider.getInstance(context)

        // 在主线程重新检查 isUnbinding，防止 destroy 之后再绑定。
        future.addListener(
            {
                // The listener already runs on the main executor. Posting defers the work, and
                // isUnbinding is read on the main thread right before binding, so a destroy that
                // lands in between still stops the bind.
                previewView.post {
                    if (isUnbinding) return@post
                    try {
                        val provider = future.get()
                        cameraProvider = provider
                        doBind(provider)
                        onReady?.run()
                    } catch (t: Throwable) {
                        Log.e(TAG, "bindCamera failed", t)
                    }
                }
            },
            ContextCompat.getMainExecutor(context),
        )
    }

    /**
     * 主动解绑并置 isUnbinding，之后 [bindCamera] / [doBind] 不再生效。
     * [lifecycleObserver] 在 owner DESTROYED 时也会触发解绑，本方法供调用方提早释放摄像头。
     *
     * 注意：[setAnalyzer] 设置的 executor/analyzer 不在此处 释放。
     */
    fun unbind() {
        // Set before unbindAll and never cleared, so this helper cannot be bound again after this
        // call.
        isUnbinding = true
        cameraProvider?.unbindAll()
    }

    /**
     * 切换前/后置摄像头。
     *
     * [takePictureToFile] / [takePictureToBitmap] 还在进行中时拒绝切换，并 log.w。
     */
    fun switchLens() {
        if (isTakingPicture.get()) {
            Log.w(TAG, "switchLens rejected: takePicture in flight")
            return
        }
        // toggle：0 front / 1 back
        lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK)
            CameraSelector.LENS_FACING_FRONT
        else
            CameraSelector.LENS_FACING_BACK
        // Nothing is rebound until a provider has been obtained, so only lensFacing changes before
        // then.
        cameraProvider?.let { doBind(it) }
    }

    /**
     * 拍照写入 [file]，结果在主线程回调。
     *
     * imageCapture 未绑定时直接 [onError]；已有拍照在进行中时本次调用被忽略（log.w，不回调）。
     * owner 已销毁或不在 STARTED 时不回调。
     */
    fun takePictureToFile(file: File, onDone: Runnable, onError: Runnable) {
        // This error runs synchronously on the caller's thread, while later results arrive on the
        // main thread.
        val capture = imageCapture ?: run {
            Log.w(TAG, "takePictureToFile: imageCapture not bound")
            onError.run(); return
        }
        // The check-and-set is atomic, so rapid repeated taps start only one capture. Every result
        // path below clears the flag again.
        if (!isTakingPicture.compareAndSet(false, true)) {
            Log.w(TAG, "takePictureToFile rejected: already in flight")
            return
        }
        val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()
        // 选 主线程 executor 派发结果：上层 回调可直接写 UI。
        val mainExecutor = ContextCompat.getMainExecutor(previewView.context)
        capture.takePicture(
            outputOptions,
            mainExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    // The flag is cleared before the lifecycle check, so a capture that finishes
                    // while inactive does not block later captures.
                    isTakingPicture.set(false)
                    // owner 已销毁或不在前台时不回调
                    if (!isLifecycleActive()) return
                    onDone.run()
                }

                override fun onError(exception: ImageCaptureException) {
                    isTakingPicture.set(false)
                    Log.e(TAG, "takePictureToFile onError", exception)
                    if (!isLifecycleActive()) return
                    onError.run()
                }
            },
        )
    }

    /**
     * 拍照并把 JPEG 解码为 Bitmap 回调给调用方。
     *
     * 机制：CameraX 走 [ImageCapture.OnImageCapturedCallback]（**不是** SavedCallback），
     * 内存返回 [ImageProxy]，不落盘。
     *
     * 线程契约：
     * - background 线程（[backgroundExecutor]）：JPEG 解码 + 缩放 + close image。
     * - 主线程（[previewView.post]）：派发 onBitmap(bitmap, rotation) / onError；rotation 未应用到
     *   bitmap，由调用方处理。owner 非活跃时不回调，bitmap 由 helper recycle。
     * - 回调里的 bitmap 由调用方负责 recycle。
     *
     * @param scale 解码后 bitmap 缩放比例；≥1 或 ≤0 时保留原图。
     * @param callback handler 回调对象
     */
    @JvmOverloads
    fun takePictureToBitmap(scale: Float = 0.5f, callback: BitmapCallback) {
        val capture = imageCapture ?: run {
            Log.w(TAG, "takePictureToBitmap: imageCapture not bound")
            // Delivered synchronously on the caller's thread without the lifecycle check, unlike
            // the posted errors below.
            callback.onError(IllegalStateException("imageCapture not bound"))
            return
        }
        if (!isTakingPicture.compareAndSet(false, true)) {
            Log.w(TAG, "takePictureToBitmap rejected: already in flight")
            return
        }
        capture.takePicture(
            backgroundExecutor,
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onCaptureSuccess(image: ImageProxy) {
                    var bitmap: Bitmap? = null
                    // bitmap stays null if decodeAndScale throws. It is non-null here only when
                    // handing the bitmap off failed, and then the catch block recycles it.
                    try {
                        val rotation = image.imageInfo.rotationDegrees
                        // JPEG 输出时直接 decode plane 0
                        bitmap = decodeAndScale(image, scale)
                        deliverBitmap(callback, bitmap, rotation)
                    } catch (t: Throwable) {
                        try {
                            Log.e(TAG, "takePictureToBitmap decode failed", t)
                            deliverError(callback, t)
                        } finally {
                            // The image is closed in finally so it is released even if logging or
                            // posting the error throws.
                            try {
                                image.close()
                            } catch (e: Throwable) {
                                Log.w(TAG, "ImageProxy close failed", e)
                            }
                            // 失败路径 bitmap 未交给调用方，就地 recycle
                            bitmap?.recycle()
                            isTakingPicture.set(false)
                        }
                        return
                    }
                    // The decoded bitmap holds its own copy of the bytes, so the image can be
                    // closed after hand-off.
                    try {
                        image.close()
                    } catch (t: Throwable) {
                        Log.w(TAG, "ImageProxy close failed", t)
                    }
                    isTakingPicture.set(false)
                }

                override fun onError(exception: ImageCaptureException) {
                    isTakingPicture.set(false)
                    Log.e(TAG, "takePictureToBitmap onError", exception)
                    deliverError(callback, exception)
                }
            },
        )
    }

    /**
     * 调整变焦比例。
     *
     * setZoomRatio 是 CameraControl 异步接口，camera == null 时 静默 noop。
     */
    fun setZoomRatio(ratio: Float) {
        camera?.cameraControl?.setZoomRatio(ratio)
    }

    /**
     * 设 ImageCapture flash mode（[ImageCapture.FLASH_MODE_ON/OFF/AUTO]）。
     * 不用重 bind；imageCapture 未绑定时 noop。
     */
    fun setFlashMode(@ImageCapture.FlashMode mode: Int) {
        // The new mode applies to the next capture without rebinding.
        imageCapture?.flashMode = mode
    }

    /**
     * 手电筒开关。camera 未绑定时 noop。
     */
    fun enableTorch(on: Boolean) {
        camera?.cameraControl?.enableTorch(on)
    }

    /**
     * 当前设备是否支持 超广角。
     *
     * 首次调用时探测后置 UltraWide 物理摄像头并缓存结果；探测到即返回 true，
     * 否则退化为 minZoomRatio < 1.0 判断（camera 未绑定时 false）。
     */
    fun supportsUltraWide(): Boolean {
        // The probe runs once per helper instance and is not repeated on rebind or lens switch.
        // The zoom fallback below is read on every call.
        if (!ultraWideProbeDone) {
            cachedUltraWidePhysicalId = detectUltraWidePhysicalId()
            ultraWideProbeDone = true
            Log.d(TAG, "supportsUltraWide probe: physicalId=${cachedUltraWidePhysicalId}")
        }
        if (cachedUltraWidePhysicalId != null) return true
        // 未探测到物理摄像头时 退化到 zoomState 判据。
        return try {
            // zoomState has no value until the camera has opened, and then the result is false.
            val state = camera?.cameraInfo?.zoomState?.value ?: return false
            state.minZoomRatio < ULTRA_WIDE_MIN_ZOOM_THRESHOLD
        } catch (t: Throwable) {
            Log.w(TAG, "supportsUltraWide zoomState fallback failed", t)
            false
        }
    }

    private var cachedUltraWidePhysicalId: String? = null

    private var ultraWideProbeDone = false

    /**
     * 切换 是否使用 UltraWide 物理 camera。
     *
     * 开启需先由 [supportsUltraWide] 探测到 UltraWide 物理摄像头，否则忽略并 log.w；
     * 状态未变化时 noop，变化时重新 bind。物理 camera 仅在后置镜头时生效。
     *
     * @param enable true 走 UltraWide
     */
    fun switchUltraWideMode(enable: Boolean) {
        // cachedUltraWidePhysicalId is only filled by supportsUltraWide, so enabling before that
        // call is always ignored.
        if (enable && cachedUltraWidePhysicalId == null) {
            Log.w(TAG, "switchUltraWideMode(true) ignored: no UltraWide physical camera detected")
            return
        }
        // The flag stays set after switching to the front lens. doBind skips it there and applies
        // it again when the back lens returns.
        if (useUltraWideLens == enable) return
        useUltraWideLens = enable
        cameraProvider?.let { doBind(it) }
    }

    private var useUltraWideLens: Boolean = false

    /**
     * 扫描 logicalId 的 物理 camera，找到 焦距最短（即 视场最广）的 那颗。
     *
     * 条件：logicalId 本身 是后置（LENS_FACING_BACK）；
     * logicalId 的 capabilities 包含 LOGICAL_MULTI_CAMERA；可读到焦距的物理 camera >= 2 颗。
     *
     * API 28 以下不支持 → null。[CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS] 焦距单位 mm。
     */
    private fun detectUltraWidePhysicalId(): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null
        val ctx = previewView.context ?: return null
        val manager = ctx.getSystemService(android.content.Context.CAMERA_SERVICE)
            as? android.hardware.camera2.CameraManager ?: return null
        return try {
            for (logicalId in manager.cameraIdList) {
                val chars = manager.getCameraCharacteristics(logicalId)
                val facing = chars.get(CameraCharacteristics.LENS_FACING)
                // CameraSelector.LENS_FACING_BACK and the camera2 LENS_FACING_BACK constant share
                // the value 1, so this comparison works across the two APIs.
                if (facing != CameraSelector.LENS_FACING_BACK) continue
                val caps = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
                    ?: continue
                if (!caps.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) continue
                val physicals = chars.physicalCameraIds
                // Physical cameras without focal-length data, or whose characteristics throw, are
                // dropped. Fewer than two left means this logical camera is skipped.
                val cameras = physicals.mapNotNull { pid ->
                    try {
                        val c = manager.getCameraCharacteristics(pid)
                        val focals = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
                        val minFocal = focals?.minOrNull() ?: return@mapNotNull null
                        pid to minFocal
                    } catch (t: Throwable) {
                        Log.w(TAG, "physical camera $pid characteristics failed", t)
                        null
                    }
                }.let { if (it.size >= 2) it else null } ?: continue
                // 焦距最短 = 视场最广；只在比最长焦距短 30% 以上 时才识别为 UltraWide。
                val (wideId, wideFocal) = cameras.minByOrNull { it.second } ?: continue
                val (_, longFocal) = cameras.maxByOrNull { it.second } ?: continue
                // The shortest focal length must be under 70% of the longest. For example, 2.2 mm
                // against 5.0 mm passes (5.0 × 0.7 = 3.5), but 4.0 mm against 5.0 mm does not.
                if (wideFocal < longFocal * 0.7f) {
                    Log.d(TAG, "Detected UltraWide: logicalId=$logicalId, physicalId=$wideId, focal=${wideFocal}mm (longest=${longFocal}mm)")
                    return wideId
                }
            }
            null
        } catch (t: Throwable) {
            Log.w(TAG, "detectUltraWidePhysicalId failed", t)
            null
        }
    }

    /**
     * [ImageAnalysis.setAnalyzer] 透传，imageAnalysis 未绑定时 noop。
     */
    fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        imageAnalysis?.let {
            analyzerExecutor = executor
            currentAnalyzer = analyzer
            it.setAnalyzer(executor, analyzer)
        }
    }

    // 保存最近一次 setAnalyzer 的参数，重新 bind 时重新挂到新的 ImageAnalysis 上
    private var analyzerExecutor: Executor? = null
    private var currentAnalyzer: ImageAnalysis.Analyzer? = null

    // ===== 内部 =====

    /**
     * 内部 bind 实现：先 unbindAll，再绑定 Preview + ImageCapture + ImageAnalysis 三路。
     *
     * **默认 模式**（[useSquareViewPort] = false）：三路直接 bindToLifecycle，不设 ViewPort。
     *
     * **方形 模式**（[useSquareViewPort] = true）：
     * 所有 use case 共享同一 1:1 [ViewPort]，按当前 display 旋转角度裁切。
     *
     * 绑定失败只记日志，保留上一次的 use case 引用。
     */
    private fun doBind(provider: ProcessCameraProvider) {
        if (isUnbinding) return
        // unbindAll clears every use case bound through the provider, including those of any other
        // user of the same owner, before the new three are bound.
        provider.unbindAll()

        val previewBuilder = Preview.Builder()
        val captureBuilder = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
        // Carry the current flash mode over to the new ImageCapture.
        imageCapture?.let { captureBuilder.setFlashMode(it.flashMode) }
        // With KEEP_ONLY_LATEST, an analyzer slower than the frame rate receives only the newest
        // frame, and older ones are dropped.
        val analysisBuilder = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)

        // UltraWide 仅 BACK 时生效；前置摄像头 无此 physicalId 跳过。
        val uwId = cachedUltraWidePhysicalId
        // The same physical id goes on all three builders so preview, capture and analysis stream
        // from the same lens.
        if (useUltraWideLens && lensFacing == CameraSelector.LENS_FACING_BACK && uwId != null) {
            Camera2Interop.Extender(previewBuilder).setPhysicalCameraId(uwId)
            Camera2Interop.Extender(captureBuilder).setPhysicalCameraId(uwId)
            Camera2Interop.Extender(analysisBuilder).setPhysicalCameraId(uwId)
        }

        val newPreview = previewBuilder.build()
        newPreview.setSurfaceProvider(previewView.surfaceProvider)
        val newCapture = captureBuilder.build()
        val newAnalysis = analysisBuilder.build()
        val exec = analyzerExecutor
        val an = currentAnalyzer
        if (exec != null && an != null) newAnalysis.setAnalyzer(exec, an)

        val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()

        try {
            camera = if (useSquareViewPort) {
                // 方形 模式：单一 ViewPort 1:1 + 当前 渲染角度，所有 use case 共享
                val rotation = previewView.display?.rotation ?: Surface.ROTATION_0
                val viewPort = ViewPort.Builder(Rational(1, 1), rotation).build()
                val group = UseCaseGroup.Builder()
                    .addUseCase(newPreview)
                    .addUseCase(newCapture)
                    .addUseCase(newAnalysis)
                    .setViewPort(viewPort)
                    .build()
                provider.bindToLifecycle(owner, selector, group)
            } else {
                // 默认 模式：不设 ViewPort
                provider.bindToLifecycle(owner, selector, newPreview, newCapture, newAnalysis)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "doBind failed", t)
            return
        }

        // The fields are replaced only when binding succeeded. On failure they keep their previous
        // values.
        preview = newPreview
        imageCapture = newCapture
        imageAnalysis = newAnalysis
    }

    /**
     * 在 background 线程 把 JPEG plane 0 decode 成 Bitmap + 可选缩放。
     *
     * 解码失败抛 IllegalStateException，由 caller 走 onError。
     * 缩放生成新 bitmap 时回收原图。
     */
    private fun decodeAndScale(image: ImageProxy, scale: Float): Bitmap {
        val buffer = image.planes[0].buffer
        val total = buffer.remaining()
        // Reads the remaining bytes into the array and advances the buffer position.
        val data = ByteArray(total).also { buffer[it] }
        val decoded = BitmapFactory.decodeByteArray(data, 0, total)
            ?: error("BitmapFactory.decodeByteArray returned null")
        // With scale 0.5, a 4000×3000 image becomes 2000×1500. A scale of 1, 0 or any negative
        // value returns the decoded bitmap unchanged.
        return if (scale >= 1f || scale <= 0f) {
            decoded
        } else {
            val m = Matrix().apply { postScale(scale, scale) }
            val scaled = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, m, true)
            // createBitmap can return the source itself, so the original is recycled only when a
            // new bitmap was made.
            if (scaled !== decoded) decoded.recycle()
            scaled
        }
    }

    /** 派发 Bitmap 给 handler 主线程调用：destroyed 直接 recycle，避免 UI 销毁后残留 bitmap 内存。 */
    private fun deliverBitmap(callback: BitmapCallback, bitmap: Bitmap, rotationDegrees: Int) {
        previewView.post {
            // The caller never receives this bitmap, so it is recycled here.
            if (!isLifecycleActive()) {
                bitmap.recycle()
                return@post
            }
            callback.onBitmap(bitmap, rotationDegrees)
        }
    }

    private fun deliverError(callback: BitmapCallback, t: Throwable) {
        previewView.post {
            if (!isLifecycleActive()) return@post
            callback.onError(t)
        }
    }

    /**
     * isUnbinding 未置位且 owner 至少处于 STARTED 时才视为可回调。
     */
    private fun isLifecycleActive(): Boolean {
        // STARTED also covers RESUMED. A STARTED owner in the background still receives callbacks.
        if (isUnbinding) return false
        val current = owner.lifecycle.currentState
        return current.isAtLeast(Lifecycle.State.STARTED)
    }

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            // 第一件事置 `isUnbinding = true`，之后到达的回调都会被闸门拦下。
            isUnbinding = true
            // The observer is removed so a later destroy event cannot run this cleanup a second
            // time.
            owner.lifecycle.removeObserver(this)
            cameraProvider?.unbindAll()
            cameraProvider = null
            // 关闭 单线程执行器，不再接收新的解码任务。
            if (!backgroundExecutor.isShutdown) backgroundExecutor.shutdown()
        }
    }

    /**
     * This must stay below the lifecycleObserver declaration, because Kotlin runs property
     * initializers and init blocks in source order. Placed earlier, it would register a null
     * observer.
     */
    init {
        owner.lifecycle.addObserver(lifecycleObserver)
    }

    companion object {
        private const val TAG = "CameraXHelper"

        // minZoomRatio 低于此值视为有超广角
        private const val ULTRA_WIDE_MIN_ZOOM_THRESHOLD = 1.0f

        private const val DEFAULT_BITMAP_SCALE = 0.5f
    }
}
