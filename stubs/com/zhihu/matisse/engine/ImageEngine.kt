// Replaces Matisse's com.zhihu.matisse.engine.ImageEngine. The system picker draws its own
// thumbnails, so an engine has nothing to do here.
package com.zhihu.matisse.engine

interface ImageEngine
