/*
 * Composites up to eight sticker elements over the incoming scene texture with one GL program.
 * Elements live both in an ordered list, whose index picks each element's uniforms and texture
 * unit, and in a map by name that blocks duplicates. Adding or removing an element rebinds uniform
 * locations and re-runs attach so new elements get their GL arguments. Each frame, canDraw
 * refreshes face-action triggers and resolves element textures. drawFrame then binds the scene to
 * unit 0 and each element to unit i + 1, starts elements whose trigger fired, and draws one quad.
 */
package cn.j.guang.ui.helper.cosplay.layer;

import android.opengl.GLES20;
import android.text.TextUtils;

import cn.j.guang.library.util.Logger;
import cn.jalrevik.guang.ui.helper.cosplay.BitmapLoader;
import cn.jalrevik.guang.ui.helper.cosplay.CosplayEngine;
import cn.jalrevik.guang.ui.helper.cosplay.CosplayPlayer;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.model.BaseModel;
import cn.j.guang.ui.helper.cosplay.model.StickerModel;
import cn.j.guang.ui.helper.cosplay.model.TTStickerElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 贴纸，包含多个贴纸
 */
public class StickerLayer extends GlLayer {
	private final static String TAG = "q";
	private List<TTStickerElement> elements;
	private Map<String, TTStickerElement> elementMap;

	private CosplayEngine textureProvider;
	private FaceActionSource config;
	private BitmapLoader resources;
	/**
	 * Unit 0 holds the scene and units 1 to 8 the elements, which is why both draw loops stop at
	 * eight.
	 */
	private List<Integer> textureUnits = Arrays.asList(GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2, GLES20.GL_TEXTURE3, GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7, GLES20.GL_TEXTURE8);
	/**
	 * Stays true until the first canDraw, which fixes the output texture id returned by
	 * getTextureId.
	 */
	private boolean firstFrame = true;

	//场景图
	private int outputTextureId;
	private int inputTextureLocation;

	//程序句柄
	private int winSizeLocation;
	//条件判断
	private boolean startOnTouch = false;
	private boolean startOnTrigger = false;//使用trigger做触发条件


	public StickerLayer(CosplayEngine textureProvider, StickerModel model, FaceActionSource config, BitmapLoader resources, int width, int height) {
		super(width, height);
		this.textureProvider = textureProvider;
		this.config = config;
		this.resources = resources;

		setupElements(model);
		loadModel(model);
	}

	public List<TTStickerElement> getElements() {
		return elements;
	}

	@Override
	public void attach(Object window) {
		// The parent attach runs only while no config is set; initElements runs every time and
		// skips elements that already have a context.
		if (isConfigMissing()) {
			Logger.logInfo(CosplayPlayer.LOG_TAG, "TTStickerLayer:[init(context)]");
			super.attach(window);
		}
		initElements();
	}

	public void initElements() {
		if (elements != null) {
			for (TTStickerElement element : elements) {
				if (!element.isExistContext()) {
					element.initArgs(getConfig(), resources);
					//触发类型为2时自动开始
					if (element.getTriggerType() == 2) {
						element.start();
					}
				}
			}
		}
	}

	/**
	 * 更新贴纸列表，因为element数量变化
	 */
	public boolean removeElement(String uuid) {
		// Matches by element name; each removed element is dropped from the map and destroyed.
		if (elements != null && !TextUtils.isEmpty(uuid)) {
			for (int i = 0; i < elements.size(); i++) {
				TTStickerElement element = elements.get(i);
				if (element.getName().equals(uuid)) {
					elements.remove(element);
					if (elementMap != null) elementMap.remove(uuid);
					element.destroy();
				}
			}
		}
		refreshElements();
		attach(getConfig());
		// Returns true once no element remains.
		return elements == null || elements.size() <= 0;
	}

	public void addElement(BaseModel baseModel, List<String> priorityModel) {
		// Non-sticker models are ignored, as is every call while the list or map is null.
		if (elements != null && elementMap != null && baseModel != null && baseModel.isSticker()) {
			StickerModel model = (StickerModel) baseModel;
			// A model whose name is already present is ignored, so each name appears once.
			if (elementMap.containsKey(model.getName())) {
				return;
			}
			TTStickerElement ele = new TTStickerElement(config, model, isHalved(), width, height);
			elementMap.put(model.getName(), ele);
			elements.add(ele);
			refreshElements();
			attach(getConfig());
		}
	}

	/**
	 * Element i reads its uniforms by its index, so the locations are read again once the
	 * program exists.
	 */
	private void refreshElements() {
		// Before the program exists there is nothing to bind against.
		if (!isConfigMissing()) {
			bindLocations(programId);
		}
	}

	@Override
	public void bindLocations(int program) {
		super.bindLocations(program);
		winSizeLocation = GLES20.glGetUniformLocation(program, "win_size");
		inputTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture");
		if (elements != null) {
			for (int i = 0; i < elements.size(); i++) {
				TTStickerElement element = elements.get(i);
				// Index i ties each element to its own uniform names; after a removal the later
				// elements shift down one index and must look theirs up again.
				element.getUniforms(program, i);
			}
		}
	}

	@Override
	public void bindAttributes(int program) {
		super.bindAttributes(program);
		// 窗口大小
		GLES20.glUniform2f(winSizeLocation, width, height);
		// 适配输出尺寸
		if (elements != null) {
			for (TTStickerElement element : elements) {
				element.setUniforms();
			}
		}
	}

	@Override
	public int getTextureId() {
		return outputTextureId;
	}

	@Override
	protected boolean canDraw() {
		if (firstFrame) {
			// The parent's texture id is captured once and served by getTextureId from then on.
			outputTextureId = super.getTextureId();
			firstFrame = false;
		}
		//如果有人脸，需要查询触发事件
		if (config.getFacePoints() != null) {

			updateTouchTrigger();
			updateTriggerFlag();

		}
		// 最多8个元素
		for (int i = 0; i < 8 && i < elements.size(); i++) {
			TTStickerElement element = elements.get(i);
			// Only elements without an output texture are resolved, so an id once assigned is kept
			// for later frames.
			if (element.getOutputTextureId() <= -1) {
				element.setOutputTextureId(resolveElementTexture(element));
			}
		}
		return true;
	}

	@Override
	protected void drawFrame() {
		// 场景
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		GLES20.glUniform1i(inputTextureLocation, 0);
		for (int i = 0; i < 8 && i < elements.size(); i++) {
			TTStickerElement element = elements.get(i);
			element.draw();

			//触发类型0跟随startOnTouch，3跟随startOnTrigger
			if (element.getTriggerType() == 0) {
				if (startOnTouch) {
					element.start();
				}
			} else if (element.getTriggerType() == 3) {
				if (startOnTrigger) {
					element.start();
				}
			}

			// Falls back to the shared transparent texture while the element has no output id.
			int index = getElementTexture(element);
			GLES20.glActiveTexture(textureUnits.get(i + 1));
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, index);
			GLES20.glUniform1i(element.getTexturehandler(), i + 1);
		}
		// GL errors raised while binding are only logged; the quad is drawn anyway.
		int error = GLES20.glGetError();
		if (error != 0) {
			Logger.logVerbose(CosplayPlayer.LOG_TAG, "Layer:[" + getClass().getSimpleName() + "] GL error:[" + error + "]");
		}
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	private int getElementTexture(TTStickerElement element) {
		int elementOutputTextureId = element.getOutputTextureId();
		return elementOutputTextureId > -1 ? elementOutputTextureId : getConfig().getTransparentTexture();
	}

	/**
	 * 根据element名称确定output
	 */
	private int resolveElementTexture(TTStickerElement element) {
		// Picks in order the provider's parameter texture for the element's name, then the
		// element's sync first texture, then the transparent texture; an id already set is
		// returned unchanged.
		int elementOutputTextureId = element.getOutputTextureId();
		if (elementOutputTextureId <= -1) {
			if (textureProvider != null) {
				int paramId = textureProvider.getParamIndex(element.getName());
				if (paramId > -1) return paramId;
				else {
					//相同素材
					int id = element.getSyncFirstTextureId();
					if (id > -1) {
						Logger.logVerbose(TAG, "getSyncFirstTextureId:[" + id + "]" + "Name:[" + element.getName() + "]");
						return id;
					}
				}
			}
			return getConfig().getTransparentTexture();
		}
		return elementOutputTextureId;
	}

	private void updateTouchTrigger() {
		// Face action 4 drives touch-triggered elements and face action 32, below, drives
		// trigger-type-3 elements.
		this.startOnTouch = config != null && config.hasFaceAction(4);
	}

	private void updateTriggerFlag() {
		this.startOnTrigger = config != null && config.hasFaceAction(32);
	}

	private void setupElements(StickerModel stickerModel) {
		// Capacity eight matches the number of elements drawn.
		List<TTStickerElement> elements = new ArrayList<>(8);
		Map<String, TTStickerElement> elementMap = new HashMap<>();
		// Without a model the list and map are still created empty, so elements can be added
		// later.
		if (stickerModel != null) {
			TTStickerElement element = new TTStickerElement(config, stickerModel, isHalved(), width, height);
			elementMap.put(stickerModel.getName(), element);
			elements.add(element);
		}
		this.elements = elements;
		this.elementMap = elementMap;
	}

	@Override
	public void release() {
		super.release();
		Logger.logVerbose(CosplayPlayer.LOG_TAG, CosplayPlayer.describeLayer(null, "Destory", this));
		if (elements != null) {
			for (TTStickerElement element : elements) {
				element.destroy();
				Logger.logWarn(CosplayPlayer.LOG_TAG, CosplayPlayer.describeLayer(element.getStickerModel(),"Destory element",this));
			}
		}
		// The list is left in place; only its elements are destroyed and the map is cleared.
		if (elementMap != null) elementMap.clear();
	}
}
