/*
 * Render target over the recorder's input Surface that marks itself recordable and, on release,
 * stops the recorder before freeing the GL target.
 */
package cn.j.guang.ui.helper.cosplay.record;

import android.view.Surface;

import androidx.annotation.RequiresApi;

import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget;

import com.media.encoder.MagicRecorder;

public class RecordingSurface extends RenderTarget {
	private MagicRecorder encoder;
	public RecordingSurface(MagicRecorder encoder, GlThread thread, Surface surface, int width, int height) {
		super(thread, surface, width, height);
		this.encoder = encoder;
	}

	@Override
	@RequiresApi(api = 16)
	public void release() {
		// Stopping first ends the recording before its target is torn down.
		encoder.stop();
		super.release();
	}

	@Override
	public boolean isRecordable(){
		return true;
	}
}
