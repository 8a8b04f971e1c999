// Replaces Matisse's com.zhihu.matisse.internal.entity.CaptureStrategy: where a camera photo would be
// shared (the camera is a device; taking a photo is left to the system picker's own options).
package com.zhihu.matisse.internal.entity

class CaptureStrategy(val isPublic: Boolean, val authority: String)
