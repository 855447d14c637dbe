package com.oriscene.fieldcapture.modelorchestration.catalog

/**
 * The models the capture can name, each with the file its QNN build is shipped as.
 */
enum class AvailableModels(val qnnFileName: String) {
    DepthAnythingV3Base("depth_anything_v3_base.qnn.bin"),
}
