/*
 * Runs OCR on bitmaps through the edge InferManager, set up from the infer-ocr/config.json asset.
 * A caller can create one manager, pass it to every ocr call and then release it. Passing null
 * instead makes ocr build and destroy a manager for that single call. All three methods
 * synchronize on the companion object, so their calls never run at the same time.
 */
package com.obtenor.ocr

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.baidu.ai.edge.core.infer.InferConfig
import com.baidu.ai.edge.core.infer.InferManager

class OcrManager {
    companion object {
        val SERIAL_NUM: String? = null

        /**
         * 获得InferManager, 反复调用ocr方法的时候，提前获得InferManager更快
         */
        @Synchronized
        fun getInferManager(context: Context): InferManager {
            val config = InferConfig(context.assets, "infer-ocr/config.json")
            return InferManager(context, config, SERIAL_NUM)
        }

        /**
         *inferManager 如果为null, 直接使用context创建manager
         *返回值：List<NoteOcrResultModel> 如果为null, 说明识别出错, 调用者自己去排查具体原因
         */
        @Synchronized
        fun ocr(
            inferManager: InferManager?,
            context: Context,
            index: Int,
            bitmap: Bitmap,
            threshold: Float
        ): List<NoteOcrResultModel>? {
            try {
                System.currentTimeMillis()
                val manager = inferManager ?: getInferManager(context)

                val results = manager.ocr(bitmap, threshold)

                // Only a manager created inside this call is destroyed, so a manager passed in by
                // the caller stays open for reuse.
                if (inferManager == null) {
                    manager.destroy()
                }
                return NoteOcrResultModel.toOcrResult(index, results)
            } catch (e: Exception) {
                Log.e("TestInferDetectionTask", "error", e)
                // Any exception, including a failure while creating the manager, returns null
                // rather than a list.
                return null
            }
        }

        /**
         *释放InferManager
         */
        @Synchronized
        fun releaseInferManager(manager: InferManager) {
            manager.destroy()
        }
    }
}
