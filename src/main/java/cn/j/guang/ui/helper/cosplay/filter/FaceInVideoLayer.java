/*
 * Warps a still face image onto a face tracked in video, frame by frame. init decodes the image,
 * runs it once through a BeautyFilter into an offscreen texture, and loads an alpha mask. Each
 * draw then does the following. It reads live landmarks and adjusts the image landmarks toward
 * their proportions. It fits an affine transform from anchor points 73, 76 and 93 and draws the
 * model's triangles using the transformed points as vertices. It shifts the image's skin tone
 * toward the frame's or the model's color. baseFilter then blends that result with the input
 * frame. init must run before draw.
 */
package cn.j.guang.ui.helper.cosplay.filter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.text.TextUtils;

import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.ui.helper.cosplay.face.FaceActionSource;
import cn.j.guang.ui.helper.cosplay.face.FaceFeatureSource;
import cn.j.guang.ui.helper.cosplay.gl.FrameBuffer;
import cn.j.guang.ui.helper.cosplay.gl.GlThread;
import cn.j.guang.ui.helper.cosplay.gl.RenderTarget;
import cn.j.guang.ui.helper.cosplay.model.FaceInVideoModel;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

/**
 * A FrameBuffer whose own program draws the warped image triangles. It owns two further render
 * targets, offscreenTarget for the beautified image and baseFilter for the final blend, and
 * release frees both along with its own textures.
 */
public class FaceInVideoLayer extends FrameBuffer {

	/**
	 * Supplies the triangle data, the alpha image path, pointindexarray[0] for skin sampling, and
	 * skin, which picks the shader pair in the constructor.
	 */
	private FaceInVideoModel model;
	/**
	 * Only the first entry of model.triangles is used; it provides both the index list and the
	 * alpha texture coordinate for every vertex.
	 */
	private FaceInVideoModel.MakeupRes makeupTriangle;
	
	/**
	 * Holds the image after one BeautyFilter pass; its output is bound to unit 0 on every draw.
	 * Created only in init, which is why release checks it for null.
	 */
	private BeautyFilter offscreenTarget;
	/**
	 * Second pass that combines this layer's framebuffer output with the input frame using
	 * FRAGMENT_SHADER_BLEND; its output becomes resultTexture.
	 */
	private FrameBuffer baseFilter;
	
	/**
	 * Source of the live face landmarks read at the start of each draw.
	 */
	private FaceActionSource dataSource;
	/**
	 * The same object as dataSource, cast, so the constructor throws ClassCastException unless
	 * dataSource also is a FaceFeatureSource. Its first three values feed model_skin when
	 * skinEnabled.
	 */
	private FaceFeatureSource skinColorSource;
	
	/**
	 * Location of model_skin. The default program has no such uniform, so the lookup yields -1,
	 * and GL ignores glUniform calls on location -1.
	 */
	private int skinColorLocation;
	/**
	 * Sampler for inputImageTexture3, pointed at texture unit 2, where draw binds the input frame.
	 */
	private int skinTextureLocation;
	/**
	 * Attribute that carries the live face points as the third texture coordinate set.
	 */
	private int texCoord3Location;
	// 皮肤颜色、皮肤纹理开关
	private boolean skinEnabled;
	// 汇总各特征点关键位置
	private ArrayList<Integer> uniformLocations = new ArrayList<Integer>();
	
	/**
	 * Starts at -1 and is replaced in init by the id that FileUtils.loadBitmapTexture returns for
	 * the decoded image.
	 */
	private int bitmapTexture = -1;
	/**
	 * Same scheme as bitmapTexture, for the alpha mask loaded from the model's resource folder.
	 */
	private int alphaTexture = -1;
	/**
	 * Final blended texture returned by getOutputTexture; it stays 0 until the first draw has
	 * finished.
	 */
	private int resultTexture;
	
	/**
	 * Filled on each draw by scalePoints: the live points times layer width and height. It serves
	 * as the reference in adjustFacePoints and as the fit target in computeMappedPoints.
	 */
	private float[] normalizedPoints; 	// 比例化的面部特征点
	/**
	 * Live landmarks for the current frame, extended to 122 points by toLandmarkArray; they go to
	 * the mod_location uniforms and the third coordinate attribute.
	 */
	private float[] facePoints;			// 面部特征点
	/**
	 * Holds 244 floats: 106 transformed image points divided by the layer size, then 8 derived and
	 * 8 border points. buildVertexBuffer turns these into clip space.
	 */
	private float[]	mappedPoints;		// 特征点进行仿射变换后的仿射点，作为顶点坐标
	/**
	 * Per-vertex alpha texture coordinates, extended in the constructor so they line up with the
	 * 122-vertex layout of the other arrays.
	 */
	private float[] alphaFacePoints;	// alpha纹理面部特征点
	/**
	 * Set in init from the image's own landmarks by normalizeLandmarks, so each vertex samples the
	 * image where that landmark lies in it.
	 */
	float[] texCoords;					// 自定义贴纸面部特征点，作为贴纸纹理坐标 
	/**
	 * Image landmarks in image pixels as passed to init; adjustFacePoints copies them whole into a
	 * 212-float array, so at most 106 points fit.
	 */
	private float[] sourcePoints;
	
	/**
	 * Pass-through vertex shader for baseFilter: positions are used as given and two texture
	 * coordinate sets are forwarded unchanged.
	 */
	protected static String VERTEX_SHADER = "attribute vec4 position;\n" + "attribute vec4 inputTextureCoordinate;\n" + "attribute vec4 inputTextureCoordinate2;\n" + "varying vec2 textureCoordinate;\n"
			+ "varying vec2 textureCoordinate2;\n" + " \n" + "void main()\n" + "{\n" + "    gl_Position = position;\n" + "    textureCoordinate = inputTextureCoordinate.xy;\n"
			+ "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" + "}";
	/**
	 * Composites the first texture over the second per channel as c1 + c2·c2.a·(1 − c1.a).
	 * Example: a c1 alpha of 0 yields c2's color times its alpha, and a c1 alpha of 1 leaves c1
	 * unchanged.
	 */
	protected static String FRAGMENT_SHADER_BLEND = "precision lowp float;\nvarying vec2 textureCoordinate;\nvarying vec2 textureCoordinate2;\nuniform sampler2D inputImageTexture;\nuniform sampler2D inputImageTexture2;\nvec4 blendNormal(vec4 c1, vec4 c2)\n"
			+ "   {\n"
			+ "       vec4 outputColor;\n" 
			+ "       outputColor.r = c1.r + c2.r * c2.a * (1.0 - c1.a);\n"
			+ "       outputColor.g = c1.g + c2.g * c2.a * (1.0 - c1.a);\n"
			+ "       outputColor.b = c1.b + c2.b * c2.a * (1.0 - c1.a);\n"
			+ "       outputColor.a = c1.a + c2.a * (1.0 - c1.a);\n" 
			+ "       return outputColor;\n" 
			+ "   } \n" 
			+ " void main()\n"
			+ " {\n" 
			+ "    vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n"
			+ "    vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" 
			+ "    gl_FragColor = blendNormal(textureColor,textureColor2);\n" + " }";

	/**
	 * Three-coordinate pass-through used by the default program; VERTEX_SHADER_SKIN has the same
	 * text.
	 */
	protected static String VERTEX_SHADER_3 = 
			"attribute vec4 position;\n" + "attribute vec4 inputTextureCoordinate;\n" + "attribute vec4 inputTextureCoordinate2;\n"
			+ "attribute vec4 inputTextureCoordinate3;\n" + "varying vec2 textureCoordinate;\n" + "varying vec2 textureCoordinate2;\n" + "varying vec2 textureCoordinate3;\n" + " \n" + "void main()\n" + "{\n"
			+ "    gl_Position = position;\n" + "    textureCoordinate = inputTextureCoordinate.xy;\n" + "    textureCoordinate2 = inputTextureCoordinate2.xy;\n" + "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" + "}";
	// 皮肤纹理处理，纹理坐标要转换
	protected static String FRAGMENT_SHADER_SKIN = "precision lowp float;\n" 
			+ "varying vec2 textureCoordinate;\n"
			+ "varying vec2 textureCoordinate2;\n" 
			+ "varying vec2 textureCoordinate3;\n" 
			+ "uniform sampler2D inputImageTexture;\n" 
			+ "uniform sampler2D inputImageTexture2;\n" 
			+ "uniform sampler2D inputImageTexture3;\n"
			+ "uniform lowp vec2 usr_location0;\n" + "uniform lowp vec2 usr_location1;\n" + "uniform lowp vec2 usr_location2;\n" + "uniform lowp vec2 usr_location3;\n" + "uniform lowp vec2 usr_location4;\n"
			+ "uniform lowp vec2 usr_location5;\n" + "uniform lowp vec2 usr_location6;\n" + "uniform lowp vec2 usr_location7;\n" + "uniform lowp vec2 usr_location8;\n" + "uniform lowp vec2 usr_location9;\n"
			+ "uniform lowp vec2 usr_location10;\n" + "uniform lowp vec2 usr_location11;\n" + "uniform lowp vec2 usr_location12;\n" + "uniform lowp vec2 usr_location13;\n" + "uniform lowp vec2 usr_location14;\n" + "\n"
			+ "#define usr_pt0_1 usr_location0\n" + "#define usr_pt0_2 usr_location1\n" + "#define usr_pt1_1 usr_location2\n" + "#define usr_pt1_2 usr_location3\n" + "#define usr_pt2_1 usr_location4\n"
			+ "#define usr_pt2_2 usr_location5\n" + "#define usr_pt3_1 usr_location6\n" + "#define usr_pt3_2 usr_location7\n" + "#define usr_pt4_1 usr_location8\n" + "#define usr_pt4_2 usr_location9\n"
			+ "#define usr_pt5_1 usr_location10\n" + "#define usr_pt5_2 usr_location11\n" + "#define usr_pt6_1 usr_location12\n" + "#define usr_pt7_1 usr_location13\n" + "#define usr_pt8_1 usr_location14\n" + "\n"
			+ "uniform lowp vec2 mod_location0;\n" + "uniform lowp vec2 mod_location1;\n" + "uniform lowp vec2 mod_location2;\n" + "uniform lowp vec2 mod_location3;\n" + "uniform lowp vec2 mod_location4;\n"
			+ "uniform lowp vec2 mod_location5;\n" + "uniform lowp vec2 mod_location6;\n" + "uniform lowp vec2 mod_location7;\n" + "uniform lowp vec2 mod_location8;\n" + "uniform lowp vec2 mod_location9;\n"
			+ "uniform lowp vec2 mod_location10;\n" + "uniform lowp vec2 mod_location11;\n" + "uniform lowp vec2 mod_location12;\n" + "uniform lowp vec2 mod_location13;\n" + "uniform lowp vec2 mod_location14;\n" + "\n"
			+ "#define mod_pt0_1 mod_location0\n" + "#define mod_pt0_2 mod_location1\n" + "#define mod_pt1_1 mod_location2\n" + "#define mod_pt1_2 mod_location3\n" + "#define mod_pt2_1 mod_location4\n"
			+ "#define mod_pt2_2 mod_location5\n" + "#define mod_pt3_1 mod_location6\n" + "#define mod_pt3_2 mod_location7\n" + "#define mod_pt4_1 mod_location8\n" + "#define mod_pt4_2 mod_location9\n"
			+ "#define mod_pt5_1 mod_location10\n" + "#define mod_pt5_2 mod_location11\n" + "#define mod_pt6_1 mod_location12\n" + "#define mod_pt7_1 mod_location13\n" + "#define mod_pt8_1 mod_location14\n" + "\n"
			+ "vec4 myTexture4(sampler2D textu, vec2 coord)\n" + "{\n" + "    return mod(texture2D(textu, coord), 1.001);\n" + "}\n" + "\n" + "vec3 myTexture3(sampler2D textu, vec2 coord)\n" + "{\n"
			+ "    return mod(texture2D(textu,  coord), 1.001).xyz;\n" + "}\n" + "\n"
			+ "vec3 calcSkinColor(sampler2D textu, vec2 pt0_1, vec2 pt0_2, vec2 pt1_1, vec2 pt1_2, vec2 pt2_1, vec2 pt2_2, vec2 pt3_1, vec2 pt3_2, vec2 pt4_1, vec2 pt4_2, vec2 pt5_1, vec2 pt5_2, vec2 pt6_1, vec2 pt7_1, vec2 pt8_1)\n"
			+ "{\n"
			+ "    vec2 pt0 = pt0_1 + (pt0_2-pt0_1)/3.0;\n"
			+ "    vec2 pt1 = pt0_1 + (pt0_2-pt0_1)/3.0*2.0;\n"
			+ "    vec2 pt2 = pt1_1 + (pt1_2-pt1_1)/3.0;\n"
			+ "    vec2 pt3 = pt1_1 + (pt1_2-pt1_1)/3.0*2.0;\n"
			+ "    vec2 pt4 = pt2_1 + (pt2_2-pt2_1)/3.0;\n"
			+ "    vec2 pt5 = pt2_1 + (pt2_2-pt2_1)/3.0*2.0;\n"
			+ "    vec2 pt6 = pt3_1 + (pt3_2-pt3_1)/3.0;\n"
			+ "    vec2 pt7 = pt3_1 + (pt3_2-pt3_1)/3.0*2.0;\n"
			+ "    vec2 pt8 = pt4_1 + (pt4_2-pt4_1)/3.0;\n"
			+ "    vec2 pt9 = pt4_1 + (pt4_2-pt4_1)/3.0*2.0;\n"
			+ "    vec2 pt10 = pt5_1 + (pt5_2-pt5_1)/3.0;\n"
			+ "    vec2 pt11 = pt5_1 + (pt5_2-pt5_1)/3.0*2.0;\n" + "    vec2 pt12 = pt6_1;\n" + "    vec2 pt13 = pt7_1;\n"
			+ "    vec2 pt14 = pt6_1 + (pt7_1-pt6_1)/2.0;\n" + "    vec2 pt15 = pt7_1 + (pt8_1-pt7_1)/2.0;\n" + "\n" + "    vec3 pt_color[16];\n" + "    pt_color[0] = myTexture3(textu, pt0);\n"
			+ "    pt_color[1] = myTexture3(textu, pt1);\n" + "    pt_color[2] = myTexture3(textu, pt2);\n" + "    pt_color[3] = myTexture3(textu, pt3);\n" + "    pt_color[4] = myTexture3(textu, pt4);\n"
			+ "    pt_color[5] = myTexture3(textu, pt5);\n" + "    pt_color[6] = myTexture3(textu, pt6);\n" + "    pt_color[7] = myTexture3(textu, pt7);\n" + "    pt_color[8] = myTexture3(textu, pt8);\n"
			+ "    pt_color[9] = myTexture3(textu, pt9);\n" + "    pt_color[10] = myTexture3(textu, pt10);\n" + "    pt_color[11] = myTexture3(textu, pt11);\n" + "    pt_color[12] = myTexture3(textu, pt12);\n"
			+ "    pt_color[13] = myTexture3(textu, pt13);\n" + "    pt_color[14] = myTexture3(textu, pt14);\n" + "    pt_color[15] = myTexture3(textu, pt15);\n" + "    vec3 mean = vec3(0.0, 0.0, 0.0);\n"
			+ "    for (int i = 0; i < 16; i++)\n" + "    {\n" + "        mean = mean + pt_color[i];\n" + "    }\n" + "    mean = mean / 16.0;\n" + "    return mean;\n" + "} \n" + " void main()\n" + " {\n"
			+ "    vec3 ref = calcSkinColor(inputImageTexture, usr_pt0_1, usr_pt0_2, usr_pt1_1, usr_pt1_2, usr_pt2_1, usr_pt2_2, usr_pt3_1, usr_pt3_2, usr_pt4_1, usr_pt4_2, usr_pt5_1, usr_pt5_2, usr_pt6_1, usr_pt7_1, usr_pt8_1);\n"
			+ "    vec3 skin_color = calcSkinColor(inputImageTexture3, mod_pt0_1, mod_pt0_2, mod_pt1_1, mod_pt1_2, mod_pt2_1, mod_pt2_2, mod_pt3_1, mod_pt3_2, mod_pt4_1, mod_pt4_2, mod_pt5_1, mod_pt5_2, mod_pt6_1, mod_pt7_1, mod_pt8_1);\n"
			+ "    \n" + "    vec3 delta;\n" + "    delta.r = skin_color.r - ref.r;\n" + "    delta.g = skin_color.g - ref.g;\n" + "    delta.b = skin_color.b - ref.b;"
			+ "    vec4 textureColor = texture2D(inputImageTexture, vec2(textureCoordinate.x,1.0-textureCoordinate.y));\n" + "    vec4 textureColor2 = texture2D(inputImageTexture2,textureCoordinate2);\n"
			+ "    vec4 textureColor3 = texture2D(inputImageTexture3, vec2(textureCoordinate3.x,1.0-textureCoordinate3.y));\n" + "    float weight;\n" + "    if (textureColor.g > ref.g) weight = 1.0 - (textureColor.g - ref.g) / (1.0 - ref.g);\n"
			+ "    else weight = 1.0 - (ref.g - textureColor.g) / ref.g;\n" + "    textureColor.rgb = textureColor.rgb + weight*delta;"
			+ "    vec4 temps = vec4(0.0, 0.0, 0.0, 0.0);\n"
			+ "    gl_FragColor = mix(temps, textureColor, 1.0 - textureColor2.a);\n" + " }";

	/**
	 * Same text as VERTEX_SHADER_3; the constructor installs it with FRAGMENT_SHADER_MODEL_SKIN
	 * when the model names a skin.
	 */
	protected static String VERTEX_SHADER_SKIN = "attribute vec4 position;\n" 
			+ "attribute vec4 inputTextureCoordinate;\n"
			+ "attribute vec4 inputTextureCoordinate2;\n" 
			+ "attribute vec4 inputTextureCoordinate3;\n"
			+ "varying vec2 textureCoordinate;\n" 
			+ "varying vec2 textureCoordinate2;\n" 
			+ "varying vec2 textureCoordinate3;\n"
			+ " \n" 
			+ "void main()\n" 
			+ "{\n"
			+ "    gl_Position = position;\n" 
			+ "    textureCoordinate = inputTextureCoordinate.xy;\n" 
			+ "    textureCoordinate2 = inputTextureCoordinate2.xy;\n"
			+ "    textureCoordinate3 = inputTextureCoordinate3.xy;\n" 
			+ "}";
	
	/**
	 * Same as FRAGMENT_SHADER_SKIN except that the target color is the model_skin uniform, so no
	 * mod_location uniforms exist. calcSkinColor samples 16 points and averages them with equal
	 * weight. Twelve of them are the one-third and two-thirds points of the six segments
	 * pt0_1–pt0_2 through pt5_1–pt5_2. The other four are pt6_1, pt7_1, and the midpoints of
	 * pt6_1–pt7_1 and pt7_1–pt8_1. mod(..., 1.001) leaves channel values in 0..1 unchanged.
	 */
	protected static String FRAGMENT_SHADER_MODEL_SKIN = "precision lowp float;\n" 
			+ "varying vec2 textureCoordinate;\n"
			+ "varying vec2 textureCoordinate2;\n" 
			+ "varying vec2 textureCoordinate3;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "uniform sampler2D inputImageTexture2;\n" 
			+ "uniform sampler2D inputImageTexture3;\n"
			
			+ "uniform lowp vec2 usr_location0;\n" 
			+ "uniform lowp vec2 usr_location1;\n"
			+ "uniform lowp vec2 usr_location2;\n" 
			+ "uniform lowp vec2 usr_location3;\n"
			+ "uniform lowp vec2 usr_location4;\n" 
			+ "uniform lowp vec2 usr_location5;\n"
			+ "uniform lowp vec2 usr_location6;\n" 
			+ "uniform lowp vec2 usr_location7;\n"
			+ "uniform lowp vec2 usr_location8;\n" 
			+ "uniform lowp vec2 usr_location9;\n"
			+ "uniform lowp vec2 usr_location10;\n" 
			+ "uniform lowp vec2 usr_location11;\n"
			+ "uniform lowp vec2 usr_location12;\n" 
			+ "uniform lowp vec2 usr_location13;\n"
			+ "uniform lowp vec2 usr_location14;\n" 
			+ "\n"
			+ "#define usr_pt0_1 usr_location0\n" 
			+ "#define usr_pt0_2 usr_location1\n"
			+ "#define usr_pt1_1 usr_location2\n" 
			+ "#define usr_pt1_2 usr_location3\n"
			+ "#define usr_pt2_1 usr_location4\n" 
			+ "#define usr_pt2_2 usr_location5\n"
			+ "#define usr_pt3_1 usr_location6\n" 
			+ "#define usr_pt3_2 usr_location7\n"
			+ "#define usr_pt4_1 usr_location8\n" 
			+ "#define usr_pt4_2 usr_location9\n"
			+ "#define usr_pt5_1 usr_location10\n" 
			+ "#define usr_pt5_2 usr_location11\n"
			+ "#define usr_pt6_1 usr_location12\n" 
			+ "#define usr_pt7_1 usr_location13\n"
			+ "#define usr_pt8_1 usr_location14\n" 
			+ "\n"
			+ "uniform lowp vec3 model_skin;\n"
			+ "\n" 
			+ "vec4 myTexture4(sampler2D textu, vec2 coord)\n"
			+ "{\n" 
			+ "    return mod(texture2D(textu, coord), 1.001);\n"
			+ "}\n" 
			+ "\n" 
			+ "vec3 myTexture3(sampler2D textu, vec2 coord)\n" + "{\n"
			+ "    return mod(texture2D(textu,  coord), 1.001).xyz;\n" 
			+ "}\n" 
			+ "\n"
			+ "vec3 calcSkinColor(sampler2D textu, vec2 pt0_1, vec2 pt0_2, vec2 pt1_1, vec2 pt1_2, vec2 pt2_1, vec2 pt2_2, vec2 pt3_1, vec2 pt3_2, vec2 pt4_1, vec2 pt4_2, vec2 pt5_1, vec2 pt5_2, vec2 pt6_1, vec2 pt7_1, vec2 pt8_1)\n"
			+ "{\n"
			+ "    vec2 pt0 = pt0_1 + (pt0_2-pt0_1)/3.0;\n"
			+ "    vec2 pt1 = pt0_1 + (pt0_2-pt0_1)/3.0*2.0;\n"
			+ "    vec2 pt2 = pt1_1 + (pt1_2-pt1_1)/3.0;\n"
			+ "    vec2 pt3 = pt1_1 + (pt1_2-pt1_1)/3.0*2.0;\n"
			+ "    vec2 pt4 = pt2_1 + (pt2_2-pt2_1)/3.0;\n"
			+ "    vec2 pt5 = pt2_1 + (pt2_2-pt2_1)/3.0*2.0;\n"
			+ "    vec2 pt6 = pt3_1 + (pt3_2-pt3_1)/3.0;\n"
			+ "    vec2 pt7 = pt3_1 + (pt3_2-pt3_1)/3.0*2.0;\n"
			+ "    vec2 pt8 = pt4_1 + (pt4_2-pt4_1)/3.0;\n"
			+ "    vec2 pt9 = pt4_1 + (pt4_2-pt4_1)/3.0*2.0;\n"
			+ "    vec2 pt10 = pt5_1 + (pt5_2-pt5_1)/3.0;\n"
			+ "    vec2 pt11 = pt5_1 + (pt5_2-pt5_1)/3.0*2.0;\n"
			+ "    vec2 pt12 = pt6_1;\n" 
			+ "    vec2 pt13 = pt7_1;\n"
			+ "    vec2 pt14 = pt6_1 + (pt7_1-pt6_1)/2.0;\n"
			+ "    vec2 pt15 = pt7_1 + (pt8_1-pt7_1)/2.0;\n"
			+ "\n" 
			+ "    vec3 pt_color[16];\n" 
			+ "    pt_color[0] = myTexture3(textu, pt0);\n"
			+ "    pt_color[1] = myTexture3(textu, pt1);\n" 
			+ "    pt_color[2] = myTexture3(textu, pt2);\n" 
			+ "    pt_color[3] = myTexture3(textu, pt3);\n"
			+ "    pt_color[4] = myTexture3(textu, pt4);\n" 
			+ "    pt_color[5] = myTexture3(textu, pt5);\n" 
			+ "    pt_color[6] = myTexture3(textu, pt6);\n"
			+ "    pt_color[7] = myTexture3(textu, pt7);\n" 
			+ "    pt_color[8] = myTexture3(textu, pt8);\n"
			+ "    pt_color[9] = myTexture3(textu, pt9);\n" 
			+ "    pt_color[10] = myTexture3(textu, pt10);\n"
			+ "    pt_color[11] = myTexture3(textu, pt11);\n"
			+ "    pt_color[12] = myTexture3(textu, pt12);\n"
			+ "    pt_color[13] = myTexture3(textu, pt13);\n"
			+ "    pt_color[14] = myTexture3(textu, pt14);\n"
			+ "    pt_color[15] = myTexture3(textu, pt15);\n" 
			+ "    vec3 mean = vec3(0.0, 0.0, 0.0);\n"
			+ "    for (int i = 0; i < 16; i++)\n" 
			+ "    {\n"
			+ "        mean = mean + pt_color[i];\n" 
			+ "    }\n"
			+ "    mean = mean / 16.0;\n" 
			+ "    return mean;\n" 
			+ "} \n" 
			+ " void main()\n"
			+ " {\n"
			+ "    vec3 ref = calcSkinColor(inputImageTexture, usr_pt0_1, usr_pt0_2, usr_pt1_1, usr_pt1_2, usr_pt2_1, usr_pt2_2, usr_pt3_1, usr_pt3_2, usr_pt4_1, usr_pt4_2, usr_pt5_1, usr_pt5_2, usr_pt6_1, usr_pt7_1, usr_pt8_1);\n"
			+ "    vec3 skin_color = model_skin; \n"
			+ "    \n" 
			+ "    vec3 delta;\n" 
			+ "    delta.r = skin_color.r - ref.r;\n" 
			+ "    delta.g = skin_color.g - ref.g;\n"
			+ "    delta.b = skin_color.b - ref.b;"
			+ "    vec4 textureColor = texture2D(inputImageTexture, vec2(textureCoordinate.x,1.0-textureCoordinate.y));\n"
			+ "    vec4 textureColor2 = texture2D(inputImageTexture2,textureCoordinate2);\n"
			+ "    vec4 textureColor3 = texture2D(inputImageTexture3, vec2(textureCoordinate3.x,1.0-textureCoordinate3.y));\n"
			+ "    float weight;\n" 
			+ "    if (textureColor.g > ref.g) weight = 1.0 - (textureColor.g - ref.g) / (1.0 - ref.g);\n"
			+ "    else weight = 1.0 - (ref.g - textureColor.g) / ref.g;\n" 
			+ "    textureColor.rgb = textureColor.rgb + weight*delta;"
			+ "    vec4 temps = vec4(0.0, 0.0, 0.0, 0.0);\n"
			+ "    gl_FragColor = mix(temps, textureColor, 1.0 - textureColor2.a);\n" 
			+ " }";

	/**
	 * Pixel size of the decoded image, used to normalize its landmarks and to size the
	 * BeautyFilter target.
	 */
	int imageWidth, imageHeight;// 输入图片的宽高
	/**
	 * Triangle index list from makeupTriangle; its length is the element count for glDrawElements,
	 * and each entry indexes the 122-vertex arrays.
	 */
	private short[] vertexIndexes;
	private ShortBuffer indexBuffer;
	/**
	 * texCoordBuffer wraps texCoords, and mappedCoordBuffer is rebuilt from mappedPoints on every
	 * buildVertexBuffer call.
	 */
	private FloatBuffer texCoordBuffer, mappedCoordBuffer;
	protected FloatBuffer faceCoordBuffer;
	private FloatBuffer alphaCoordBuffer;
	
	/**
	 * width and height are the layer's output size. They size baseFilter as well and act as the
	 * pixel scale for live points in draw.
	 */
	public FaceInVideoLayer(FaceInVideoModel model, FaceActionSource dataSource, int width, int height) {
		super(VERTEX_SHADER_3, FRAGMENT_SHADER_SKIN, width, height);
		// Default program takes its target skin color from the frame; a non-empty model.skin
		// switches to the fixed-color program and turns on skinEnabled.
		if (!TextUtils.isEmpty(model.skin)) {
			setVertexShader(VERTEX_SHADER_SKIN);
			setFragmentShader(FRAGMENT_SHADER_MODEL_SKIN);
			skinEnabled = true;
		}
		baseFilter = new FrameBuffer(VERTEX_SHADER, FRAGMENT_SHADER_BLEND,
				width, height);
		this.model = model;
		// get(0) throws on an empty list, so the model must carry at least one triangle entry.
		makeupTriangle = this.model.triangles.get(0);
		vertexIndexes = makeupTriangle.vertexIndexes;
		indexBuffer = createShortBuffer(vertexIndexes);
		alphaFacePoints = makeupTriangle.alphaFacePoints;
		// Extended so the 16 added vertices have alpha coordinates too. The writes reach index
		// 243, so the source array needs at least 212 floats.
		alphaFacePoints = extendLandmarks(alphaFacePoints);
		this.dataSource = dataSource;
		// Fails at construction rather than on first draw if the source lacks the feature
		// interface.
		skinColorSource = (FaceFeatureSource) dataSource;
	}

	/**
	 * 初始化图片纹理和alpha纹理
	 * @param file 图片路径
	 * @param facePointsF 图片的面部特征点（像素坐标）
	 */
	public void init(GlThread glThread, RenderTarget parent,
			boolean requiresCopy, String file, float[] facePointsF) {
		// Must run before draw, because draw reads sourcePoints, texCoords, the offscreen output
		// and alphaTexture, all of which are set here.
		super.init(glThread, parent, requiresCopy);
		baseFilter.init(glThread, null, true);

		sourcePoints = facePointsF;
		// BitmapFactory.decodeFile returns null for an unreadable or missing file, in which case
		// the getWidth call below throws.
		Bitmap bmp = BitmapFactory.decodeFile(new File(file).getAbsolutePath());
		imageWidth = bmp.getWidth();
		imageHeight = bmp.getHeight();

		// Example: landmark (160, 120) in a 640x480 image becomes (0.25, 0.25), then the y flip
		// makes it (0.25, 0.75).
		texCoords = normalizeLandmarks(facePointsF, imageWidth, imageHeight);

		// Sized to the image, not the layer, and drawn once here, so the beauty pass runs a single
		// time at image resolution.
		offscreenTarget = new BeautyFilter(imageWidth, imageHeight);
		offscreenTarget.init(null, null, true);

		bitmapTexture = FileUtils.loadBitmapTexture(bmp, bitmapTexture, true);
		offscreenTarget.setInputTexture(bitmapTexture);
		offscreenTarget.draw();

		/*
		 * 加载alpha纹理 */
		Bitmap alphaBitmap = null;
		// Path is model.resDir / model.foldername / model.alpha; draw binds it to unit 1 as the
		// mask that hides image regions.
		alphaBitmap = BitmapFactory.decodeFile(new File(model.resDir, model.foldername + "/" + model.alpha).getAbsolutePath());
		alphaTexture = FileUtils.loadBitmapTexture(alphaBitmap, alphaTexture,true);
	}
	
	/**
	 * 重写父类转换顶点坐标的方法，* 2.0F -1是变换空间
	 */
	@Override
	public FloatBuffer buildVertexBuffer() {
		// Reads mappedPoints, so it is valid only after computeMappedPoints has filled them; odd
		// entries are y. Example: (0.25, 0.25) flips to (0.25, 0.75), then maps to clip (−0.5,
		// 0.5).
		float[] buf = new float[mappedPoints.length];
		for (int i = 0; i < mappedPoints.length; i++) {
			float value = mappedPoints[i];
			if (i % 2 != 0) {
				value = 1 - value; // y翻转
			}
			buf[i] = value * 2.0F - 1.0F; // 转换到-1到1的空间
		}
		// A new buffer on each call, kept in the field so it tracks the latest vertices.
		mappedCoordBuffer = createFloatBuffer(buf);
		return mappedCoordBuffer;
	}

	@Override
	public FloatBuffer buildTexCoordBuffer() {
		// texCoords already hold normalized, y-flipped image landmarks, so no conversion is needed
		// here.
		texCoordBuffer = createFloatBuffer(texCoords);
		texCoordBuffer.position(0);
		return texCoordBuffer;
	}
	
	/**
	 * 根据图像宽高对特征点坐标进行归一化，并扩展额外的点
	 * @param points 面部特征点
	 * @param imageWidth 图像宽
	 * @param imageHeight 图像高
	 */
	public float[] normalizeLandmarks(float[] points, int imageWidth,
			int imageHeight) {
		// Divides x by width and y by height. The input must hold 106 points, so that extension
		// yields 244 floats and the 122-point flip below stays in bounds.
		float[] landmarks = new float[points.length];
		for (int i = 0; i < points.length / 2; i++) {
			landmarks[i * 2] = points[i * 2] / imageWidth;
			landmarks[i * 2 + 1] = points[i * 2 + 1] / imageHeight;
		}

		float[] normalizedLandmarks = extendLandmarks(landmarks);

		// 关键点从y=0开始， 调整顶点着色器中y值定义，使得y=0位于最下方
		for (int i = 0; i < 122; i++) {
			// The flip also reaches the derived and border points; border (0,0), for instance,
			// becomes (0,1), so the border set still covers the unit square.
			normalizedLandmarks[i * 2 + 1] = 1.0f - normalizedLandmarks[i * 2 + 1];
		}
		
		return normalizedLandmarks;
	}

	/**
	 * 在特征点后追加16个由已有点推算的点和图像边界点
	 */
	public float[] extendLandmarks(float[] landmarks) {

		// The output is 32 floats (16 points) longer than the input; with the expected 212-float
		// input, the new points fill indices 106–121.
		int orgLandmarks = 122;

		float[] normalizedLandmarks = new float[landmarks.length + (orgLandmarks - 90)];
		// 原有坐标点直接拷贝
		System.arraycopy(landmarks, 0, normalizedLandmarks, 0, landmarks.length);

		int count = 0;

		count = 109;

		// Point 109 continues the line from 43 through 49 three more lengths past 49. Example: 43
		// at (0.5, 0.5) and 49 at (0.5, 0.4) give (0.5, 0.1).
		normalizedLandmarks[count * 2] = normalizedLandmarks[49 * 2]
				+ 3.0f * (normalizedLandmarks[49 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[count * 2 + 1] = normalizedLandmarks[49 * 2 + 1]
				+ 3.0f * (normalizedLandmarks[49 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		// Point 113 goes the other way, four lengths from 43 away from 49; with the same inputs it
		// lands at (0.5, 0.9).
		normalizedLandmarks[113 * 2] = normalizedLandmarks[43 * 2]
				+ 4.0f * (normalizedLandmarks[43 * 2] - normalizedLandmarks[49 * 2]);
		normalizedLandmarks[113 * 2 + 1] = normalizedLandmarks[43 * 2 + 1]
				+ 4.0f * (normalizedLandmarks[43 * 2 + 1] - normalizedLandmarks[49 * 2 + 1]);

		// Point 107 mirrors 43 through point 1: 1 + (1 − 43).
		normalizedLandmarks[107 * 2] = normalizedLandmarks[1 * 2] + (normalizedLandmarks[1 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[107 * 2 + 1] = normalizedLandmarks[1 * 2 + 1]
				+ (normalizedLandmarks[1 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		// Point 111 mirrors 43 through point 31 in the same way.
		normalizedLandmarks[111 * 2] = normalizedLandmarks[31 * 2] + (normalizedLandmarks[31 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[111 * 2 + 1] = normalizedLandmarks[31 * 2 + 1]
				+ (normalizedLandmarks[31 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		// Point 106 takes x from 113 shifted by 107's x offset from 43, and y from 107 shifted by
		// 113's y offset. Points 112, 108 and 110 repeat this for 113/111, 109/107 and 109/111, so
		// 107, 109, 111 and 113 must already be set.
		normalizedLandmarks[106 * 2] = normalizedLandmarks[113 * 2] + (normalizedLandmarks[107 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[106 * 2 + 1] = normalizedLandmarks[107 * 2 + 1]
				+ (normalizedLandmarks[113 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		normalizedLandmarks[112 * 2] = normalizedLandmarks[113 * 2] + (normalizedLandmarks[111 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[112 * 2 + 1] = normalizedLandmarks[111 * 2 + 1]
				+ (normalizedLandmarks[113 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		normalizedLandmarks[108 * 2] = normalizedLandmarks[109 * 2] + (normalizedLandmarks[107 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[108 * 2 + 1] = normalizedLandmarks[107 * 2 + 1]
				+ (normalizedLandmarks[109 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		normalizedLandmarks[110 * 2] = normalizedLandmarks[109 * 2] + (normalizedLandmarks[111 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[110 * 2 + 1] = normalizedLandmarks[111 * 2 + 1]
				+ (normalizedLandmarks[109 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		// 图像边界点
		normalizedLandmarks[114 * 2] = 0.0f;
		normalizedLandmarks[114 * 2 + 1] = 0.0f;

		// With point 114 at (0,0), the eight border points walk the unit square's corners and edge
		// midpoints. They give the outer triangles vertices on the frame edges.
		normalizedLandmarks[115 * 2] = 0.0f;
		normalizedLandmarks[115 * 2 + 1] = 0.5f;

		normalizedLandmarks[116 * 2] = 0f;
		normalizedLandmarks[116 * 2 + 1] = 1f;

		normalizedLandmarks[117 * 2] = 0.5f;
		normalizedLandmarks[117 * 2 + 1] = 1f;

		normalizedLandmarks[118 * 2] = 1f;
		normalizedLandmarks[118 * 2 + 1] = 1f;

		normalizedLandmarks[119 * 2] = 1f;
		normalizedLandmarks[119 * 2 + 1] = 0.5f;

		normalizedLandmarks[120 * 2] = 1f;
		normalizedLandmarks[120 * 2 + 1] = 0f;

		normalizedLandmarks[121 * 2] = 0.5f;
		normalizedLandmarks[121 * 2 + 1] = 0f;

		return normalizedLandmarks;
	}

	/**
	 * 将特征点转换为坐标数组，并追加16个推算点和图像边界点
	 */
	public float[] toLandmarkArray(PointF[] points) {

		// Same extension as extendLandmarks, but from PointF values, with no scaling or y flip. It
		// needs at least 106 points, or the writes up to index 243 go out of bounds.
		int orgLandmarks = 122;

		// Two floats per point, plus 32 for the 16 added points.
		float[] normalizedLandmarks = new float[points.length * 2 + (orgLandmarks - 90)];
		for (int i = 0; i < points.length; ++i) {
			normalizedLandmarks[i * 2] = points[i].x;
			normalizedLandmarks[i * 2 + 1] = points[i].y;
		}

		int count = 0;

		count = 109;

		// These formulas, their order and the border values must match extendLandmarks and
		// computeMappedPoints, since all three arrays index the same vertices.
		normalizedLandmarks[count * 2] = normalizedLandmarks[49 * 2]
				+ 3.0f * (normalizedLandmarks[49 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[count * 2 + 1] = normalizedLandmarks[49 * 2 + 1]
				+ 3.0f * (normalizedLandmarks[49 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		normalizedLandmarks[113 * 2] = normalizedLandmarks[43 * 2]
				+ 4.0f * (normalizedLandmarks[43 * 2] - normalizedLandmarks[49 * 2]);
		normalizedLandmarks[113 * 2 + 1] = normalizedLandmarks[43 * 2 + 1]
				+ 4.0f * (normalizedLandmarks[43 * 2 + 1] - normalizedLandmarks[49 * 2 + 1]);

		normalizedLandmarks[107 * 2] = normalizedLandmarks[1 * 2] + (normalizedLandmarks[1 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[107 * 2 + 1] = normalizedLandmarks[1 * 2 + 1]
				+ (normalizedLandmarks[1 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		normalizedLandmarks[111 * 2] = normalizedLandmarks[31 * 2] + (normalizedLandmarks[31 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[111 * 2 + 1] = normalizedLandmarks[31 * 2 + 1]
				+ (normalizedLandmarks[31 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		normalizedLandmarks[106 * 2] = normalizedLandmarks[113 * 2] + (normalizedLandmarks[107 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[106 * 2 + 1] = normalizedLandmarks[107 * 2 + 1]
				+ (normalizedLandmarks[113 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		normalizedLandmarks[112 * 2] = normalizedLandmarks[113 * 2] + (normalizedLandmarks[111 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[112 * 2 + 1] = normalizedLandmarks[111 * 2 + 1]
				+ (normalizedLandmarks[113 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		normalizedLandmarks[108 * 2] = normalizedLandmarks[109 * 2] + (normalizedLandmarks[107 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[108 * 2 + 1] = normalizedLandmarks[107 * 2 + 1]
				+ (normalizedLandmarks[109 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		normalizedLandmarks[110 * 2] = normalizedLandmarks[109 * 2] + (normalizedLandmarks[111 * 2] - normalizedLandmarks[43 * 2]);
		normalizedLandmarks[110 * 2 + 1] = normalizedLandmarks[111 * 2 + 1]
				+ (normalizedLandmarks[109 * 2 + 1] - normalizedLandmarks[43 * 2 + 1]);

		// 图像边界点
		normalizedLandmarks[114 * 2] = 0.0f;
		normalizedLandmarks[114 * 2 + 1] = 0.0f;

		normalizedLandmarks[115 * 2] = 0.0f;
		normalizedLandmarks[115 * 2 + 1] = 0.5f;

		normalizedLandmarks[116 * 2] = 0f;
		normalizedLandmarks[116 * 2 + 1] = 1f;

		normalizedLandmarks[117 * 2] = 0.5f;
		normalizedLandmarks[117 * 2 + 1] = 1f;

		normalizedLandmarks[118 * 2] = 1f;
		normalizedLandmarks[118 * 2 + 1] = 1f;

		normalizedLandmarks[119 * 2] = 1f;
		normalizedLandmarks[119 * 2 + 1] = 0.5f;

		normalizedLandmarks[120 * 2] = 1f;
		normalizedLandmarks[120 * 2 + 1] = 0f;

		normalizedLandmarks[121 * 2] = 0.5f;
		normalizedLandmarks[121 * 2 + 1] = 0f;

		return normalizedLandmarks;
	}

	// 计算两点之间欧式距离
	private float pointDistance(float[] pt, int index1, int index2) {
		// Points are interleaved x,y, so point k sits at [2k] and [2k+1]; for example, (0,0) and
		// (3,4) give 5.
		float x1 = pt[index1 * 2], y1 = pt[index1 * 2 + 1], x2 = pt[index2 * 2], y2 = pt[index2 * 2 + 1];
		return (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}

	// 调整送入拉升变换中的采样点
	private void adjustFacePoints(float[] facepoints_artemis, float[] facepoints_thirdparty, float[] default_facepoints_thirdparty) {

		int i;
		// Starts from a full copy of the source points and overwrites only the groups below, so
		// every other point keeps its source position. Distances are only compared as ratios, so
		// source and reference may use different pixel scales.
		System.arraycopy(facepoints_thirdparty, 0, facepoints_artemis, 0, facepoints_thirdparty.length);
		float dis1_ori = pointDistance(facepoints_thirdparty, 52, 55);
		float dis1_default = pointDistance(default_facepoints_thirdparty,
				52, 55);
		// A zero reference span makes ratio1 infinite and the adjusted coordinates NaN or
		// infinite.
		float ratio1 = dis1_ori / dis1_default;
		// Each point keeps its source direction from point 74 (indexes 148/149), but its distance
		// becomes ratio1 times its reference distance. Example: ratio1 2, source distance 30 and
		// reference 10 give ratio2 2/3 and a new distance of 20. Point 74 is in no adjusted group,
		// so the pivot stays fixed.
		for (i = 52; i <= 57; i++) {
			float dis1_0 = pointDistance(facepoints_thirdparty, i, 74);
			float dis1_1 = pointDistance(default_facepoints_thirdparty, i, 74);
			float ratio2 = ratio1 / (dis1_0 / dis1_1);
			facepoints_artemis[i * 2] = facepoints_artemis[148] + (facepoints_thirdparty[i * 2] - facepoints_artemis[148]) * ratio2;
			facepoints_artemis[i * 2 + 1] = facepoints_artemis[149] + (facepoints_thirdparty[i * 2 + 1] - facepoints_artemis[149]) * ratio2;
		}
		// Points 72 and 73 get the same treatment around point 74.
		for (i = 72; i <= 73; i++) {
			float dis1_0 = pointDistance(facepoints_thirdparty, i, 74);
			float dis1_1 = pointDistance(default_facepoints_thirdparty, i, 74);
			float ratio2 = ratio1 / (dis1_0 / dis1_1);
			facepoints_artemis[i * 2] = facepoints_artemis[148] + (facepoints_thirdparty[i * 2] - facepoints_artemis[148]) * ratio2;
			facepoints_artemis[i * 2 + 1] = facepoints_artemis[149] + (facepoints_thirdparty[i * 2 + 1] - facepoints_artemis[149]) * ratio2;
		}

		// Same scheme for 58–63 and 75–76 around point 77 (indexes 154/155), with 58–61 as the
		// measuring span.
		float dis2_ori = pointDistance(facepoints_thirdparty, 58, 61);
		float dis2_default = pointDistance(default_facepoints_thirdparty,
				58, 61);
		float ratio3 = dis2_ori / dis2_default;
		for (i = 58; i <= 63; i++) {
			float dis1_0 = pointDistance(facepoints_thirdparty, i, 77);
			float dis1_1 = pointDistance(default_facepoints_thirdparty, i, 77);
			float ratio4 = ratio3 / (dis1_0 / dis1_1);
			facepoints_artemis[i * 2] = facepoints_artemis[154] + (facepoints_thirdparty[i * 2] - facepoints_artemis[154]) * ratio4;
			facepoints_artemis[i * 2 + 1] = facepoints_artemis[155] + (facepoints_thirdparty[i * 2 + 1] - facepoints_artemis[155]) * ratio4;
		}
		for (i = 75; i <= 76; i++) {
			float dis1_0 = pointDistance(facepoints_thirdparty, i, 77);
			float dis1_1 = pointDistance(default_facepoints_thirdparty, i, 77);
			float ratio4 = ratio3 / (dis1_0 / dis1_1);
			facepoints_artemis[i * 2] = facepoints_artemis[154] + (facepoints_thirdparty[i * 2] - facepoints_artemis[154]) * ratio4;
			facepoints_artemis[i * 2 + 1] = facepoints_artemis[155] + (facepoints_thirdparty[i * 2 + 1] - facepoints_artemis[155]) * ratio4;
		}

		// 以成对点的中点为中心按比例缩放，并平移相邻的点
		float dis2_1_ori = pointDistance(facepoints_thirdparty, 84, 90);
		float dis2_1_default = pointDistance(
				default_facepoints_thirdparty, 84, 90);
		PointF midloc = new PointF();
		midloc.x = (facepoints_thirdparty[97 * 2] + facepoints_thirdparty[103 * 2]) / 2;
		midloc.y = (facepoints_thirdparty[97 * 2 + 1] + facepoints_thirdparty[103 * 2 + 1]) / 2;
		float ratio2_1 = pointDistance(default_facepoints_thirdparty, 97, 103) / dis2_1_default * dis2_1_ori
				/ pointDistance(facepoints_thirdparty, 97, 103);

		// 缩放点97和103
		facepoints_artemis[97 * 2] = midloc.x + (facepoints_artemis[97 * 2] - midloc.x) * ratio2_1;
		facepoints_artemis[97 * 2 + 1] = midloc.y + (facepoints_artemis[97 * 2 + 1] - midloc.y) * ratio2_1;
		facepoints_artemis[103 * 2] = midloc.x + (facepoints_artemis[103 * 2] - midloc.x) * ratio2_1;
		facepoints_artemis[103 * 2 + 1] = midloc.y + (facepoints_artemis[103 * 2 + 1] - midloc.y) * ratio2_1;
		// Measured after scaling, so this is exactly how far 97 moved; the neighbours 85–86 still
		// hold source values before the shift.
		float dif_97_x = facepoints_artemis[97 * 2] - facepoints_thirdparty[97 * 2];
		float dif_97_y = facepoints_artemis[97 * 2 + 1] - facepoints_thirdparty[97 * 2 + 1];
		// 随点97平移点85-86
		for (i = 85; i <= 86; i++) {
			facepoints_artemis[i * 2] = facepoints_thirdparty[i * 2] + dif_97_x;
			facepoints_artemis[i * 2 + 1] = facepoints_thirdparty[i * 2 + 1] + dif_97_y;
		}

		float dif_103_x = facepoints_artemis[103 * 2] - facepoints_thirdparty[103 * 2];
		float dif_103_y = facepoints_artemis[103 * 2 + 1] - facepoints_thirdparty[103 * 2 + 1];
		// 随点103平移点94-95
		for (i = 94; i <= 95; i++) {
			facepoints_artemis[i * 2] = facepoints_thirdparty[i * 2] + dif_103_x;
			facepoints_artemis[i * 2 + 1] = facepoints_thirdparty[i * 2 + 1] + dif_103_y;
		}

		// midloc is reused and recomputed for the 98/102 pair; the 84–90 span values from above
		// are shared by all three pairs.
		midloc.x = (facepoints_thirdparty[98 * 2] + facepoints_thirdparty[102 * 2]) / 2;
		midloc.y = (facepoints_thirdparty[98 * 2 + 1] + facepoints_thirdparty[102 * 2 + 1]) / 2;
		float ratio2_3 = pointDistance(default_facepoints_thirdparty, 98, 102) / dis2_1_default * dis2_1_ori
				/ pointDistance(facepoints_thirdparty, 98, 102);
		// 缩放点98和102
		facepoints_artemis[98 * 2] = midloc.x + (facepoints_artemis[98 * 2] - midloc.x) * ratio2_3;
		facepoints_artemis[98 * 2 + 1] = midloc.y + (facepoints_artemis[98 * 2 + 1] - midloc.y) * ratio2_3;
		facepoints_artemis[102 * 2] = midloc.x + (facepoints_artemis[102 * 2] - midloc.x) * ratio2_3;
		facepoints_artemis[102 * 2 + 1] = midloc.y + (facepoints_artemis[102 * 2 + 1] - midloc.y) * ratio2_3;

		float dif_98_x = facepoints_artemis[98 * 2] - facepoints_thirdparty[98 * 2];
		float dif_98_y = facepoints_artemis[98 * 2 + 1] - facepoints_thirdparty[98 * 2 + 1];
		// 随点98平移点87
		for (i = 87; i <= 87; i++) {
			facepoints_artemis[i * 2] = facepoints_thirdparty[i * 2] + dif_98_x;
			facepoints_artemis[i * 2 + 1] = facepoints_thirdparty[i * 2 + 1] + dif_98_y;
		}

		float dif_102_x = facepoints_artemis[102 * 2] - facepoints_thirdparty[102 * 2];
		float dif_102_y = facepoints_artemis[102 * 2 + 1] - facepoints_thirdparty[102 * 2 + 1];
		// 随点102平移点93
		for (i = 93; i <= 93; i++) {
			facepoints_artemis[i * 2] = facepoints_thirdparty[i * 2] + dif_102_x;
			facepoints_artemis[i * 2 + 1] = facepoints_thirdparty[i * 2 + 1] + dif_102_y;
		}

		// Third pair, 99/101, with the same midpoint scaling and neighbour shifts.
		midloc.x = (facepoints_thirdparty[99 * 2] + facepoints_thirdparty[101 * 2]) / 2;
		midloc.y = (facepoints_thirdparty[99 * 2 + 1] + facepoints_thirdparty[101 * 2 + 1]) / 2;
		float ratio2_5 = pointDistance(default_facepoints_thirdparty, 99, 101) / dis2_1_default * dis2_1_ori
				/ pointDistance(facepoints_thirdparty, 99, 101);
		// 缩放点99和101
		facepoints_artemis[99 * 2] = midloc.x + (facepoints_artemis[99 * 2] - midloc.x) * ratio2_5;
		facepoints_artemis[99 * 2 + 1] = midloc.y + (facepoints_artemis[99 * 2 + 1] - midloc.y) * ratio2_5;
		facepoints_artemis[101 * 2] = midloc.x + (facepoints_artemis[101 * 2] - midloc.x) * ratio2_5;
		facepoints_artemis[101 * 2 + 1] = midloc.y + (facepoints_artemis[101 * 2 + 1] - midloc.y) * ratio2_5;

		float dif_99_x = facepoints_artemis[99 * 2] - facepoints_thirdparty[99 * 2];
		float dif_99_y = facepoints_artemis[99 * 2 + 1] - facepoints_thirdparty[99 * 2 + 1];
		// 随点99平移点88-89
		for (i = 88; i <= 89; i++) {
			facepoints_artemis[i * 2] = facepoints_thirdparty[i * 2] + dif_99_x;
			facepoints_artemis[i * 2 + 1] = facepoints_thirdparty[i * 2 + 1] + dif_99_y;
		}

		float dif_101_x = facepoints_artemis[101 * 2] - facepoints_thirdparty[101 * 2];
		float dif_101_y = facepoints_artemis[101 * 2 + 1] - facepoints_thirdparty[101 * 2 + 1];
		// 随点101平移点91-92
		for (i = 91; i <= 92; i++) {
			facepoints_artemis[i * 2] = facepoints_thirdparty[i * 2] + dif_101_x;
			facepoints_artemis[i * 2 + 1] = facepoints_thirdparty[i * 2 + 1] + dif_101_y;
		}
	}

	/**
	 * 对图片特征点进行仿射变换，得到作为顶点坐标的点
	 */
	public void computeMappedPoints() {

		// 212 floats = 106 points; sourcePoints must not be longer, or the copy in
		// adjustFacePoints overflows.
		float[] facepoints_artemis = new float[212];
		// normalizedPoints must come from scalePoints in the same draw; it is the reference for
		// adjusting and also the target of the fit.
		adjustFacePoints(facepoints_artemis, sourcePoints, normalizedPoints);

		if (facepoints_artemis.length > 0) {
			// 244 floats: 212 for the transformed points plus 32 for the 16 added ones, matching
			// the 122-vertex layout of the other arrays.
			mappedPoints = new float[facepoints_artemis.length + 32];

			// 计算Ai,A
			float[] matrixA = new float[6];
			// 取得当前面部的结构特征点
			matrixA[0] = normalizedPoints[73 * 2];
			matrixA[1] = normalizedPoints[73 * 2 + 1];
			matrixA[2] = normalizedPoints[76 * 2];
			matrixA[3] = normalizedPoints[76 * 2 + 1];
			matrixA[4] = normalizedPoints[93 * 2];
			matrixA[5] = normalizedPoints[93 * 2 + 1];

			float[] matrixAi = new float[6];
			// 取出调整后的图片特征点的结构特征点
			matrixAi[0] = facepoints_artemis[73 * 2];
			matrixAi[1] = facepoints_artemis[73 * 2 + 1];
			matrixAi[2] = facepoints_artemis[76 * 2];
			matrixAi[3] = facepoints_artemis[76 * 2 + 1];
			matrixAi[4] = facepoints_artemis[93 * 2];
			matrixAi[5] = facepoints_artemis[93 * 2 + 1];

			// Ai->A
			float[] A = Myjni.GlbGetAffineTransformNew(matrixAi, matrixA);

			// A, computed natively from the three anchor pairs, is applied as a 2x3 row-major
			// affine: x' = A0·x + A1·y + A2, y' = A3·x + A4·y + A5. The result is divided by the
			// layer size to land in 0..1. Example: identity A and point (320, 240) in a 640x480
			// layer give (0.5, 0.5).
			for (int i = 0; i < sourcePoints.length / 2; i++) {
				PointF basePt = new PointF(facepoints_artemis[i * 2], facepoints_artemis[i * 2 + 1]);
				float offsetX = basePt.x * A[0] + basePt.y * A[1] + A[2];
				float offsetY = basePt.x * A[3] + basePt.y * A[4] + A[5];
				float mappedX = offsetX / width;
				float mappedY = offsetY / height;
				mappedPoints[i * 2] = mappedX;
				mappedPoints[i * 2 + 1] = mappedY;
			}
			// 追加由变换后的点推算的额外点
			mappedPoints[218] = mappedPoints[49 * 2] + (mappedPoints[49 * 2] - mappedPoints[43 * 2]) * 3;
			mappedPoints[219] = mappedPoints[49 * 2 + 1] + (mappedPoints[49 * 2 + 1] - mappedPoints[43 * 2 + 1]) * 3;

			mappedPoints[226] = mappedPoints[43 * 2] + (mappedPoints[43 * 2] - mappedPoints[49 * 2]) * 4;
			mappedPoints[227] = mappedPoints[43 * 2 + 1] + (mappedPoints[43 * 2 + 1] - mappedPoints[49 * 2 + 1]) * 4;

			mappedPoints[214] = mappedPoints[1 * 2] + (mappedPoints[1 * 2] - mappedPoints[43 * 2]);
			mappedPoints[215] = mappedPoints[1 * 2 + 1] + (mappedPoints[1 * 2 + 1] - mappedPoints[43 * 2 + 1]);

			mappedPoints[222] = mappedPoints[31 * 2] + (mappedPoints[31 * 2] - mappedPoints[43 * 2]);
			mappedPoints[223] = mappedPoints[31 * 2 + 1] + (mappedPoints[31 * 2 + 1] - mappedPoints[43 * 2 + 1]);

			mappedPoints[212] = mappedPoints[226] + (mappedPoints[214] - mappedPoints[43 * 2]);
			mappedPoints[213] = mappedPoints[215] + (mappedPoints[227] - mappedPoints[43 * 2 + 1]);

			mappedPoints[224] = mappedPoints[226] + (mappedPoints[222] - mappedPoints[43 * 2]);
			mappedPoints[225] = mappedPoints[223] + (mappedPoints[227] - mappedPoints[43 * 2 + 1]);

			mappedPoints[216] = mappedPoints[218] + (mappedPoints[214] - mappedPoints[43 * 2]);
			mappedPoints[217] = mappedPoints[215] + (mappedPoints[219] - mappedPoints[43 * 2 + 1]);

			mappedPoints[220] = mappedPoints[218] + (mappedPoints[222] - mappedPoints[43 * 2]);
			mappedPoints[221] = mappedPoints[223] + (mappedPoints[219] - mappedPoints[43 * 2 + 1]);
			 
			// 图像边界点
			mappedPoints[228] = 0.0f;
			mappedPoints[229] = 0.0f;

			// Points 114–121 take fixed unit-square positions and are not transformed;
			// buildVertexBuffer maps 0 and 1 to clip −1 and 1, so the outer triangles always reach
			// the layer edges.
			mappedPoints[230] = 0.0f;
			mappedPoints[231] = 0.5f;

			mappedPoints[232] = 0f;
			mappedPoints[233] = 1f;

			mappedPoints[234] = 0.5f;
			mappedPoints[235] = 1f;

			mappedPoints[236] = 1f;
			mappedPoints[237] = 1f;

			mappedPoints[238] = 1f;
			mappedPoints[239] = 0.5f;

			mappedPoints[240] = 1f;
			mappedPoints[241] = 0f;

			mappedPoints[242] = 0.5f;
			mappedPoints[243] = 0f;
		}
	}

	private float[] scalePoints(float[] points, int width, int height) {
		// Scales the first 122 points by layer width and height, so points needs 244 floats.
		// Example: (0.5, 0.25) in a 720x1280 layer becomes (360, 320).
		float[] facePoints = new float[points.length];
		for (int i = 0; i < 122; i++) {
			facePoints[i * 2] = points[i * 2] * width;
			facePoints[i * 2 + 1] = points[i * 2 + 1] * height;
		}
		return facePoints;
	}
	
	@Override
	public FloatBuffer buildTexCoord2Buffer() {
		// Built once from alphaFacePoints, which the constructor fixes; later calls only rewind it
		// to position 0.
		if (alphaCoordBuffer == null) {
			alphaCoordBuffer = createFloatBuffer(alphaFacePoints);
		}
		alphaCoordBuffer.position(0);
		return alphaCoordBuffer;
	}
	
	public FloatBuffer getFaceCoordBuffer() {
		// Created on the first call and reused afterwards; rewinding lets the attribute pointer
		// start at element 0.
		if (faceCoordBuffer == null) {
			faceCoordBuffer = createFloatBuffer(facePoints);
		}
		faceCoordBuffer.position(0);
		return faceCoordBuffer;
	}

	@Override
	public void bindLocations(int program) {
		super.bindLocations(program);
		// One usr/mod pair per entry of pointindexarray[0], appended in order, so entry 2i is
		// usr_location i and 2i+1 is mod_location i, the layout bindAttributes reads. The shaders
		// declare 15 of each; further names give -1.
		final int[] vertexIndexes = this.model.pointindexarray[0];
		for (int i = 0; i < vertexIndexes.length; i++) {
			uniformLocations.add(GLES20.glGetUniformLocation(program, "usr_location" + i));
			uniformLocations.add(GLES20.glGetUniformLocation(program, "mod_location" + i));
		}
		// Looked up in whichever program the constructor chose; a uniform that program lacks
		// yields -1.
		skinTextureLocation = GLES20.glGetUniformLocation(program, "inputImageTexture3");
		texCoord3Location = GLES20.glGetAttribLocation(program, "inputTextureCoordinate3");
		skinColorLocation = GLES20.glGetUniformLocation(program, "model_skin");
	}
	
	@Override
	public void bindAttributes(int program) {
		super.bindAttributes(program);
		// usr_location i gets the image landmark from texCoords, and mod_location i the live
		// landmark from facePoints, both sent as 1 − y. For texCoords this undoes the flip done in
		// normalizeLandmarks.
		final int [] vertexPoints = model.pointindexarray[0];
		
		for (int i = 0; i < vertexPoints.length; i++) {
			final  int vertIndex = vertexPoints[i];
			GLES20.glUniform2f(uniformLocations.get(i * 2), texCoords[vertIndex * 2], 1.0f - texCoords[vertIndex * 2 + 1]);
			GLES20.glUniform2f(uniformLocations.get(i * 2 + 1), facePoints[vertIndex * 2], 1.0f - facePoints[vertIndex * 2 + 1]);
		}
		// Only the fixed-skin program has model_skin; the first three values of the feature source
		// become its RGB target.
		if (skinEnabled) {
			float[] colors = skinColorSource.getValues();
			GLES20.glUniform3f(skinColorLocation, colors[0], colors[1], colors[2]);
		}
		
		// Live face points as the third coordinate set; sampler 3 reads unit 2, where draw binds
		// the input frame.
		GLES20.glEnableVertexAttribArray(texCoord3Location);
		GLES20.glVertexAttribPointer(texCoord3Location, 2, GLES20.GL_FLOAT, false, 0, getFaceCoordBuffer());
		GLES20.glUniform1i(skinTextureLocation, 2);
	}
	
	@Override
	public int getOutputTexture() {
		// Returns the blended baseFilter result, not this layer's framebuffer; draw reads the raw
		// pass through super.getOutputTexture().
		return resultTexture;
	}
	
	@Override
	public void draw() {
		// Order matters: first the live points, then their layer-pixel copy, then the fit, which
		// reads both.
		facePoints = toLandmarkArray(dataSource.getFacePoints());
		normalizedPoints = scalePoints(facePoints, width, height);
		
		computeMappedPoints();
		
		// Everything up to unbindFramebuffer renders into this layer's own framebuffer.
		bindFramebuffer();
		
		// 绘制到帧缓冲
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		GLES20.glViewport(0, 0, width, height);
		GLES20.glUseProgram(programId);
		
		// Units 0 and 1 hold the beautified image and the alpha mask; unit 2 holds the frame,
		// matching the glUniform1i in bindAttributes.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, offscreenTarget.getOutputTexture());
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTexture);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, inputTexture);
		
		// Runs after the program is in use and after this frame's mappedPoints exist, so the
		// uniforms and vertices are current.
		bindAttributes(programId);
		
		// Indices come from makeupTriangle and address the 122-vertex arrays bound above.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, vertexIndexes.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
		unbindFramebuffer();
		
		// The raw layer output and the input frame go through the blend pass; its texture becomes
		// what getOutputTexture returns.
		baseFilter.setInputTexture(super.getOutputTexture());
		baseFilter.setMaskTexture(inputTexture);
		baseFilter.draw();
		resultTexture = baseFilter.getOutputTexture();
	}
	
	@Override
	public void release() {
		// Frees the two textures from init, the third attribute array and both helper targets.
		// offscreenTarget is null if init never ran, while baseFilter always exists from the
		// constructor.
		super.release();
		GLES20.glDeleteTextures(1, new int[] { bitmapTexture }, 0);
		GLES20.glDeleteTextures(1, new int[] { alphaTexture }, 0);
		GLES20.glDisableVertexAttribArray(texCoord3Location);
		if (offscreenTarget != null) {
			offscreenTarget.release();
		}
		baseFilter.release();
	}
	
}
