// Replaces Matisse's com.zhihu.matisse.engine.impl.GlideEngine (see ImageEngine: nothing to draw).
package com.zhihu.matisse.engine.impl

import com.zhihu.matisse.engine.ImageEngine

class GlideEngine : ImageEngine
