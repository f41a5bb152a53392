/*
 * Configures Fresco once at app start, before any activity can inflate a SimpleDraweeView.
 */
package com.bralerix.ringdownload;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

/**
 * Sets up Fresco, which the SimpleDraweeViews of the gallery and the profile need, with its
 * Java-only memory and transcoder.
 */
public class RingApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Buffer memory chunks and the Java transcoder go together with disabling native code, so
        // image handling does not depend on native libraries.
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        // null keeps the default Drawee settings.
        Fresco.initialize(this, config, null, false);
    }
}
