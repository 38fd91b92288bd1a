package com.alnolin.technic.ultimate;

import android.opengl.GLSurfaceView;

import com.vuforia.Vuforia;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GLSurfaceView calls these callbacks on its rendering thread, not the UI thread.
 */
public class ARActivityRenderer implements GLSurfaceView.Renderer
{
    public ARActivity mActivity;
    
	// Is the ARActivityRenderer currently active?
	public boolean mIsActive = false;
	
    public native void initRendering();
    public native void updateRendering(int width, int height);
    public native void renderFrame();
    
    // Called when the surface is created or recreated.
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        DebugLog.LOGD("GLRenderer::onSurfaceCreated");

        // Call function to initialize rendering:
    	initRendering();
        
        // Call Vuforia function to (re)initialize rendering after first use
        // or after OpenGL ES context was lost (e.g. after onPause/onResume):
    	Vuforia.onSurfaceCreated();
    }
    
    
    // Called when the surface changed size.
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        DebugLog.LOGD("GLRenderer::onSurfaceChanged");
        
        // Call function to update rendering when render surface parameters have changed:
    	updateRendering(width, height);
        
        // Call Vuforia function to handle render surface size changes:
    	Vuforia.onSurfaceChanged(width, height);
    }
    

    // Called to draw the current frame.
    public void onDrawFrame(GL10 gl)
    {
        // While inactive, frames are skipped entirely: neither the view update nor native drawing
        // runs.
        if (!mIsActive)
        {
            return;
        }
        // mActivity must be set before mIsActive becomes true; the view update runs before each
        // native frame.
        mActivity.updateRenderView();
        
        // Call our native function to render content
        renderFrame();
    }
    
}
