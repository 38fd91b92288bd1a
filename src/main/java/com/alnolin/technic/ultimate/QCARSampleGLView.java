/*
 * Sets up the GL view the AR content is drawn into. init picks the EGL colour, depth and stencil
 * sizes, and picks the ES 2.0 client version when the flags carry Vuforia.GL_20. GLSurfaceView
 * throws IllegalStateException for both setters once a renderer is set.
 */
package com.alnolin.technic.ultimate;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

import com.vuforia.Vuforia;

/**
 * The GL view the AR content is rendered into. init must be called before setRenderer.
 */
public class QCARSampleGLView extends GLSurfaceView
{
    public QCARSampleGLView(Context context)
    {
        super(context);
    }

    /**
     * Asks for an OpenGL ES 2.0 context when the flags carry Vuforia.GL_20, and for an 8-8-8-8
     * config on a translucent surface when translucent, else for 5-6-5.
     */
    public void init(int flags, boolean translucent, int depth, int stencil)
    {
        DebugLog.LOGI("Using OpenGL ES " + (((flags & Vuforia.GL_20) != 0) ? "2.0" : "1.x"));

        if (translucent)
        {
            // The 8-bit alpha config only shows through if the surface itself is translucent, so
            // the format changes together with the config.
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            setEGLConfigChooser(8, 8, 8, 8, depth, stencil);
        }
        else
        {
            setEGLConfigChooser(5, 6, 5, 0, depth, stencil);
        }

        if ((flags & Vuforia.GL_20) != 0)
        {
            setEGLContextClientVersion(2);
        }
    }
}
