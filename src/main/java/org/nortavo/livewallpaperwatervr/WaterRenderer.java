/*
 * Renders a water scene as a wallpaper or as a two-eye VR view: terrain edges, tree branches, a
 * castle, terrain, boats, a gate, a bridge or pier, floating and flying lanterns, a sky dome with
 * clouds, water that samples a reflection, and an optional lens flare. onSurfaceCreated builds the
 * reflection framebuffer, and loadTextures builds the models and the textures chosen by the
 * current ScenePreset. onDrawFrame updates the rotation and zoom impulses before calling the base
 * renderer. drawObjects reads head orientation and draws one full-screen view or two eye views,
 * each through drawSceneObjects. drawSceneObjects draws the scene normally, draws it again from a
 * mirrored camera into the reflection framebuffer, then draws the water that samples that
 * framebuffer. currentScene indexes scenes and selects every fog uniform and scene texture, and
 * lastFrameTime is the reference for every per-frame movement delta.
 */
package org.nortavo.livewallpaperwatervr;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;
import com.google.vrtoolkit.cardboard.sensors.MagnetSensor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.nortavo.livewallpapertulips.common.BaseRenderer;
import org.nortavo.livewallpapertulips.common.DummyShader;
import org.nortavo.livewallpapertulips.common.FrameBufferObject;
import org.nortavo.livewallpapertulips.common.GLColor;
import org.nortavo.livewallpapertulips.common.IWallpaper;
import org.nortavo.livewallpapertulips.common.ModelContainer;
import org.nortavo.livewallpapertulips.common.Point3D;
import org.nortavo.livewallpapertulips.common.SensorsHelper;
import org.nortavo.livewallpapertulips.common.Vector;
import org.nortavo.livewallpapertulips.common.ViewportMode;
import org.nortavo.livewallpapewater.shaders.AlphaTestShader;
import org.nortavo.livewallpapewater.shaders.CloudsDayShader;
import org.nortavo.livewallpapewater.shaders.CloudsShader;
import org.nortavo.livewallpapewater.shaders.DummyColoredShader;
import org.nortavo.livewallpapewater.shaders.LanternShader;
import org.nortavo.livewallpapewater.shaders.MaskedFogShader;
import org.nortavo.livewallpapewater.shaders.PierShader;
import org.nortavo.livewallpapewater.shaders.TerrainATShader;
import org.nortavo.livewallpapewater.shaders.TerrainFogShader;
import org.nortavo.livewallpapewater.shaders.TerrainFogShader2;
import org.nortavo.livewallpapewater.shaders.TerrainFogShaderAT2;
import org.nortavo.livewallpapewater.shaders.VertexVignetteShader;
import org.nortavo.livewallpapewater.shaders.VertexVignetteTexturedShader;
import org.nortavo.livewallpapewater.shaders.WaterShader;
import org.nortavo.livewallpapewater.shaders.WaterShader2;

public class WaterRenderer extends BaseRenderer implements MagnetSensor.OnCardboardTriggerListener {

	/**
	 * The constructor spreads the lanterns over their paths, sets up the sensor objects and builds
	 * the four scene presets. It leaves currentScene at 0 until setScene, updateTimeOfDay or
	 * onCardboardTrigger changes it.
	 */
	public WaterRenderer(Context context, IWallpaper wallpaper) {
		super(context, wallpaper);

		yOffset = 0.5f;
		bDebug = false;

		// Each floating lantern starts at a random Y between START_Y - 3100 and START_Y, which is
		// -1500 to 1600. That is exactly the END_Y to START_Y range, so lanterns are spread along
		// the river rather than starting in a line.
		for (int i = 0; i < lanternsYOffsets.length; i++) {
			lanternsYOffsets[i] = (float) (Math.random() * -3100 + START_Y);
		}

		// Flying lanterns start at a random X in [START_X, END_X), which is [-650, 1500), so they
		// are already spread across the sky on the first frame.
		for (int i = 0; i < flyingXOffsets.length; i++) {
			flyingXOffsets[i] = (float) (Math.random() * (END_X - START_X)
					+ START_X);
			// The per-millisecond drift rates are scaled down in place; for example, a buoyancy of
			// 0.011 becomes 0.00275 and a Y speed of 0.07 becomes 0.00875. Because the scaling
			// runs in the constructor, it applies once per renderer instance.
			flyingBuoyancy[i] = flyingBuoyancy[i] / 4f;
			flyingYSpeed[i] = flyingYSpeed[i] / 8f;
		}

		// A default SensorsHelper is created here; setHeadtrackingMode and setHeadtrackFallback
		// replace it with a configured one.
		sensorsHelper = new SensorsHelper(context);

		// VR
		magnetSensor = new MagnetSensor(context);
		// Registering this renderer means each magnet-trigger pull calls onCardboardTrigger, which
		// steps to the next scene preset.
		magnetSensor.setOnCardboardTriggerListener(this);
		headTracker = new HeadTracker(context);
		mVibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);

		time = new Time();
		// There are four presets, indices 0 to 3. onCardboardTrigger cycles through them with
		// modulo 4, and updateTimeOfDay picks among them by hour.
		scenes = new ScenePreset[4];
		// 1
		scenes[0] = new ScenePreset(
				"1", // sky texture
				"1", // terrain texture
				new float[] { 0.80435f, 0.26517f, 0.53171f, -0.00000f, // fog
																		// matrix
						0.11591f, -0.94772f, 0.29729f, 0.00000f,
						-0.58274f, 0.17750f, 0.79304f, 0.00000f,
						-11.59109f, 94.76051f, -6686.43500f, 1.00000f },
				new float[] { 0.5216f, 0.7068f, 0.8632f, 1f }, // fog color 1
				new float[] { 0.1059f, 0.1647f, 0.2549f, 1f }, // fog color 2
				SkyType.Night, 1100f, // fog distance
				200f, // fog start distance
				-670f, // z offset
				-0.002f, // z coefficient
				new float[] { -1863f, 4031f, 1071f } // sun coords
		);

		// 2
		scenes[1] = new ScenePreset(
				"2", // sky texture
				"2", // terrain texture
				new float[] { 0.58491f, -0.72923f, 0.35510f, 0.00000f, // fog
																		// matrix
						-0.51464f, 0.00471f, 0.85739f, 0.00000f,
						-0.62691f, -0.68425f, -0.37254f, 0.00000f,
						51.46436f, -0.46564f, -3477.42240f, 1.00000f },
				new float[] { 0.96484375f, 0.82421875f, 0.6484375f, 1f }, // fog
																			// color
																			// 1
				new float[] { 0.648f, 0.425f, 0.387f, 1f }, // fog color 2
				SkyType.Night, 1100f, // fog distance
				200f, // fog start distance
				-670f, // z offset
				-0.002f, // z coefficient
				new float[] { 795f, 4768f, 340f } // sun coords
		);

		// 3
		scenes[2] = new ScenePreset(
				"3", // sky texture
				"1", // terrain texture
				new float[] { 0.96930f, 0.05309f, 0.24009f, 0.00000f, // fog
																		// matrix
						0.15696f, 0.61803f, -0.77033f, 0.00000f,
						-0.18928f, 0.78436f, 0.59072f, 0.00000f,
						-15.69586f, -61.80542f, -7474.81740f, 1.00000f },
				new float[] { 0.75390625f, 0.2109375f, 0.0859375f, 1f }, // fog
																			// color
																			// 1
				new float[] { 0.234375f, 0.2265625f, 0.37890625f, 1f }, // fog
																			// color
																			// 2
				SkyType.Night, 1100f, // fog distance
				200f, // fog start distance
				-670f, // z offset
				-0.002f, // z coefficient
				new float[] { -1948f, -4118f, 429f } // sun coords
		);

		// 4
		scenes[3] = new ScenePreset(
				"4", // sky texture
				"3", // terrain texture
				new float[] { 0.96930f, 0.05309f, 0.24009f, 0.00000f, // fog
																		// matrix
						0.15696f, 0.61803f, -0.77033f, 0.00000f,
						-0.18928f, 0.78436f, 0.59072f, 0.00000f,
						-15.69586f, -61.80542f, -7474.81740f, 1.00000f },
				new float[] { 0.55078125f, 0.69140625f, 0.7890625f, 1f }, // fog
																			// color
																			// 1
				new float[] { 0.55078125f, 0.69140625f, 0.7890625f, 1f }, // fog
																			// color
																			// 2
				SkyType.Day, 1100f, // fog distance
				100f, // fog start distance
				-300f, // z offset
				-0.003f, // z coefficient
				new float[] { -3607f, 2231f, 1939f } // sun coords
		);

		// Scene 0 is the starting preset; loadTextures reads this index to choose the sky, cloud
		// and terrain textures and the night or day model textures.
		currentScene = 0;
	}

	// VR
	private FloatBuffer mTriangleVerticesSphere;
	/**
	 * The hemisphere's vertex count is derived in loadModels from the buffer's float count.
	 */
	private int numVerticesSphere;

	/**
	 * In positionCamera and mirroredCamera, the left eye's view is shifted by +3 along the view X
	 * axis and the right eye's by -3, giving the stereo separation.
	 */
	public static final float EYES_DISTANCE = 3f;
	/**
	 * positionCamera moves the scene by -100 on Z, and mirroredCamera moves it by +100, so the two
	 * cameras sit on opposite sides of the water plane.
	 */
	public static final float HEIGHT_ABOVE_WATER = 100f;

	/**
	 * Flying lanterns travel from START_X to END_X along X and then respawn at START_X.
	 */
	protected static final float START_X = -650f;
	/**
	 * Floating lanterns travel from START_Y down to END_Y along Y and then respawn at START_Y, a
	 * span of 3100 units.
	 */
	protected static final float START_Y = 1600f;
	protected static final float END_X = 1500f;
	protected static final float END_Y = -1500f;

	/**
	 * Flying lanterns start at camera height on Z and rise from there by their buoyancy.
	 */
	protected static final float START_Z = HEIGHT_ABOVE_WATER;

	/**
	 * Each clouds update adds elapsed milliseconds / 550000 to cloudsPosition. For example, 16 ms
	 * adds about 0.000029. The value wraps to 0 once it passes 1.
	 */
	protected static final float CLOUDS_SPEED = 550000f;
	protected static final float RIVER_SPEED = 300f;

	/**
	 * Color attachment of the reflection framebuffer. The mirrored pass renders into it, and
	 * waterShader2 samples it as mWater_reflection_sampler on texture unit 0.
	 */
	private int mWaterTextureID;
	/**
	 * Framebuffer created in onSurfaceCreated. drawSceneObjects binds it for the mirrored pass.
	 */
	private int framebufferHandleWater;
	/**
	 * Normal map given to the water shader on texture unit 1.
	 */
	protected int mWaterNormalID;
	/**
	 * In fisheye VR mode on ES3, each eye is first drawn into mVRFBO, whose color texture is this
	 * ID. drawFisheye then warps that texture onto the screen half.
	 */
	private int mVRTextureID;
	private FrameBufferObject mVRFBO;
	/**
	 * bReloadGate is set by setGate and consumed at the start of onDrawFrame. bDrawGate records
	 * whether a gate texture was loaded.
	 */
	private Boolean bReloadGate;
	private Boolean bDrawGate;

	private int mTerrainTextureID;
	private int mCloudsTextureID;

	/**
	 * Parallel arrays of 17 entries each: Y offset, X offset, sway direction, sway phase and speed
	 * for each floating lantern. drawLanterns_Flicker iterates over lanternsXOffsets.length and
	 * indexes all of them with the same i.
	 */
	protected float[] lanternsYOffsets = { START_Y, START_Y, START_Y, START_Y,
			START_Y, START_Y, START_Y, START_Y, START_Y, START_Y, START_Y,
			START_Y, START_Y, START_Y, START_Y, START_Y, START_Y };

	/**
	 * Flying lanterns use six-entry parallel arrays for X, Y, Z, start Y, sway direction, sway
	 * phase, speed, Y speed and buoyancy.
	 */
	protected float[] flyingZOffsets = { START_Z, START_Z, START_Z, START_Z,
			START_Z, START_Z };

	protected float[] mVMatrixFixed = new float[16];
	/**
	 * Working matrices for the water shader's reflection projection, built from
	 * mProjMatrixInverted, which initFOV fills through setFOVInv.
	 */
	protected float[] mMVPInverted = new float[16];
	protected float[] mProjMatrixInverted = new float[16];

	/**
	 * Cycle lengths in milliseconds. getBaseRotation repeats every 2500 ms, getSlowRotation every
	 * 85000 ms and getFastRotation every 150 ms. The timers store each cycle's start time, and 0
	 * means not started.
	 */
	protected long rotationSpeed = 2500l;
	protected long slowRotationSpeed = 85000l;
	protected long slowRotationTimer = 0l;
	protected long fastRotationTimer = 0l;
	protected long fastRotationSpeed = 150l;
	protected long cloudsRotationSpeed = 85000l;
	protected long cloudsRotationTimer = 0l;
	/**
	 * Horizontal scroll offset for the cloud layer in [0, 1]. It is advanced inside
	 * drawSceneObjects and passed to the cloud shaders as fOffset.
	 */
	float cloudsPosition;

	protected float[] lanternsXOffsets = { -30f, -15f, 0f, 15f, 30f, 45f, -45f,
			60f, -60f, 75f, -75f, 90f, -90f, 105f, -105f, 120f, -120f };

	protected int[] lanternsRotationDirection = { -1, 1, -1, 1, -1, 1, -1, 1,
			-1, 1, -1, 1, -1, 1, -1, -1, 1 };

	protected float[] lanternsRotationDifferences = { 0.3f, 0.9f, 0.5f, 0.0f,
			1.0f, 0.9f, 0.5f, 0.0f, 0.8f, 0.9f, 0.7f, 0.0f, 0.4f, 0.0f, 0.8f,
			1.0f, 0.9f };

	protected float[] lanternsSpeed = { 0.95f, 0.85f, 1.05f, 0.9f, 1.0f, 0.85f,
			1.05f, 0.9f, 1.0f, 0.85f, 1.05f, 0.8f, 1.05f, 1.05f, 0.9f, 1.0f,
			0.85f };

	/**
	 * lanternsParams stays null until loadLanterns fills it, so its per-lantern choices survive a
	 * later reload of the GL data. lanternsDivider draws only every Nth lantern: 1 draws all 17, 2
	 * draws indices 0, 2, …, 16 (9 lanterns), and 0 or less draws none, while positions still
	 * advance.
	 */
	protected LanternContainer[] lanternTypes;
	protected LanternParams[] lanternsParams = null;
	protected int lanternsDivider = 1;

	// boats
	protected float[] boatsXOffsets = { 342f, 326f };

	/**
	 * Two boats with fixed world positions. Each boat has a sway phase, a heading in degrees about
	 * Z and a uniform scale, used by drawBoats.
	 */
	protected float[] boatsYOffsets = { -193f, -385f };

	protected float[] boatsRotationDifferences = { 0.3f, 0.7f };
	protected float[] boatsRotations = { 40f, 30f };
	protected float[] boatsScales = { 0.6f, 0.5f };

	// flying lanterns
	protected LanternContainer[] flyingTypes;
	/**
	 * Filled once by loadLanterns like lanternsParams. Flying entries carry no plank.
	 */
	protected LanternParams[] flyingParams = null;
	protected float[] flyingXOffsets = { 0f, 0f, 0f, 0f, 0f, 0f, };

	protected float[] flyingYOffsets = { 215f, 218f, 220f, 222f, 217f, 221f, };

	protected float[] flyingYStart = { 215f, 218f, 220f, 222f, 217f, 221f, };

	protected int[] flyingRotationDirection = { -1, 1, -1, 1, 1, -1 };

	protected float[] flyingRotationDifferences = { 0.3f, 0.1f, 0.2f, 0.5f,
			0.7f, 0.4f };

	protected float[] flyingSpeed = { 0.95f, 1.0f, 0.85f, 1.0f, 1.05f, 1.0f, };
	protected float[] flyingYSpeed = { 0.07f, 0.0f, 0.04f, 0.02f, 0.01f,
			-0.011f, };
	protected float[] flyingBuoyancy = { 0.011f, 0.008f, 0.01f, 0.003f, 0.005f,
			0.006f, };
	/**
	 * Works like lanternsDivider for the six flying lanterns; for example, 2 draws indices 0, 2
	 * and 4.
	 */
	protected int flyingDivider = 1;

	protected FullModel fmRiver;
	protected FullModel fmTerrain;
	protected FullModel fmTerrainEdge;
	protected FullModel fmSky;
	protected FullModel fmLantern;
	protected FullModel fmPier;
	protected FullModel fmTrees1;
	protected FullModel fmTrees2;
	protected FullModel fmBoat;
	protected FullModel fmGates;
	protected FullModel fmBridge;
	protected FullModel fmCastle;
	protected FullModel fmTreeBranches;
	protected FullModel fmTreeTrunks;
	/**
	 * Selects the walkway model: a negative value draws none, 0 draws the bridge, and any positive
	 * value draws the pier.
	 */
	private int bridgeType = 0;
	/**
	 * framesCount and startTimeMillis feed the fps log and the water shader's time.
	 * drawSceneObjects resets them every 3,000,000 ms.
	 */
	private long framesCount;
	private long startTimeMillis;
	private boolean bDrawBoats = true;

	private boolean bDrawVignette = false;
	private Boolean bDynamicScene = false;

	private Boolean bLensFlare = true;

	private boolean bTouchZoom;
	private int wood1Texture;
	private int wood2Texture;

	private int lantern12_lm;
	private int lantern34_lm;
	private int lantern5_lm;
	private int lantern6_lm;
	/**
	 * Set to π by changeZoom and decayed in onDrawFrame. initFOV narrows the field of view by
	 * 18·sin(zoomImpulse), so the zoom goes in and back out over one decay.
	 */
	private float zoomImpulse;

	private float[] unprojectedPoint = new float[4];

	private float[] tempCameraCoords = new float[3];

	private int flying12_lm;
	private int flying34_lm;
	private boolean isPreview = false;

	/**
	 * Yaw used whenever auto-rotation is off. It is restored from preferences in onSurfaceCreated.
	 */
	private float savedAngle = 0f;

	/**
	 * Scales the per-eye framebuffer in onSurfaceChanged; a value of 0 is treated as 1.
	 */
	private float fisheyeQuality = 1f;

	private long autoRotationTimer;

	/**
	 * Auto-rotation rate: onDrawFrame adds dt/1000 · rotationImpulse · 2 degrees to angleYaw. For
	 * example, 40 gives 80 degrees per second, and the resting value of ±1 gives 2 degrees per
	 * second.
	 */
	private float rotationImpulse;

	private boolean bGyro = true;

	private SensorsHelper sensorsHelper;

	/**
	 * Filled from headTracker each frame in HeadtrackingMode.Google before the Euler angles are
	 * extracted.
	 */
	private float[] headTrackMatrix = new float[16];
	private HeadTracker headTracker;
	private HeadtrackingMode headtrackingMode = HeadtrackingMode.Google;

	/**
	 * bReloadScene asks the GL thread to reload scene textures after the next right-eye draw.
	 * bForceKeepScene stops the time-of-day logic from overriding a scene chosen by the trigger
	 * until setScene clears it.
	 */
	private boolean bReloadScene = false;
	private boolean bForceKeepScene = false;
	private boolean bExitByTilt = false;
	private boolean bActualDraw = true;

	private Time time;
	private ScenePreset[] scenes;
	private int currentScene;

	private Point3D headRotation = new Point3D();

	public void setExitByTilt(boolean bExitByTilt) {
		this.bExitByTilt = bExitByTilt;
	}

	public boolean getExitByTilt() {
		return bExitByTilt;
	}

	public void setHeadX(float headX) {
		this.headX = headX;
	}

	public void setHeadY(float headY) {
		this.headY = headY;
	}

	public void setHeadZ(float headZ) {
		this.headZ = headZ;
	}

	private float headX;
	private float headY;
	private float headZ;

	/**
	 * Takes effect the next time onSurfaceChanged sizes the eye framebuffer.
	 */
	@Override
	public void setFisheyeQuality(float fisheyeQuality) {
		this.fisheyeQuality = fisheyeQuality;
	}

	// cardboard stuff

	private MagnetSensor magnetSensor;

	private DummyShader dummyShader;

	private AlphaTestShader alphaTestShader;
	private TerrainFogShader fogShader;
	private TerrainFogShader2 fogShader2;
	private TerrainFogShaderAT2 fogShaderAT2;
	private TerrainATShader foggyATShader;
	private WaterShader2 waterShader2;
	private WaterShader waterShader;
	private PierShader pierShader;
	private LanternShader lanternShader;
	private MaskedFogShader maskShader;
	private CloudsShader cloudsShader;
	private CloudsDayShader cloudsDayShader;
	private DummyColoredShader shaderDummyColored;

	private int mWaterFBHeight;

	private int mWaterFBWidth;

	int[] viewportRect = new int[4];

	private int screenWidth;

	private int screenHeight;

	private VertexVignetteShader shaderVertexVignette;

	private VertexVignetteTexturedShader shaderVertexVignetteTextured;

	private org.nortavo.livewallpapertulips.common.FullModel fmFisheye;
	org.nortavo.livewallpapertulips.common.FullModel fmVignette;
	protected float[] mTempOrthoMatrix = new float[16];
	float[] projectedSun = new float[3];

	/**
	 * Every shader used by drawSceneObjects, the lens flare and the fisheye pass is created here.
	 * The draw paths read these fields without null checks, so this must run before drawing.
	 */
	@Override
	protected void createShaders() {
		dummyShader = new DummyShader();
		fogShader2 = new TerrainFogShader2();
		fogShaderAT2 = new TerrainFogShaderAT2();
		waterShader2 = new WaterShader2();
		pierShader = new PierShader();
		lanternShader = new LanternShader();
		maskShader = new MaskedFogShader();

		cloudsShader = new CloudsShader();
		cloudsDayShader = new CloudsDayShader();

		shaderDummyColored = new DummyColoredShader();

		shaderVertexVignette = new VertexVignetteShader();
		shaderVertexVignetteTextured = new VertexVignetteTexturedShader();
	}

	/**
	 * The hemisphere buffer holds 5 floats per vertex (3 position and 2 texture), so 600 floats,
	 * for example, give 120 vertices.
	 */
	@Override
	protected void loadModels() {

		super.loadModels();

		mTriangleVerticesSphere = new ModelContainer(mContext,
				"models/hemisphere.bin").getBuffer();
		numVerticesSphere = mTriangleVerticesSphere.capacity() / 5;

		pointFlame = new Point3D();

	}

	/**
	 * The fisheye mesh is loaded only in VR mode; drawFisheye reads fmFisheye and is reached only
	 * from VR paths.
	 */
	@Override
	protected void loadGLData() {

		super.loadGLData();

		if (bVRMode) {

			fmFisheye = org.nortavo.livewallpapertulips.common.FullModel
					.loadModel(fmFisheye, mContext, "models/fisheye-vtc");

		}

	}

	/**
	 * Loads the textures and models for scene currentScene. File names are built from the preset;
	 * for example, scene index 1 gives "textures/sky2.png", "textures/sky2_clouds.png" and
	 * "textures/terrain2.pkm", while index 2 reuses terrain "1". Night presets and day presets
	 * choose different edge, tree, treeline, castle and branch textures.
	 */
	@Override
	protected void loadTextures() {

		mVignetteTextureID = loadETC1Texture("textures/vignette.png");

		// With bPVRTC the sky is loaded as a 2048×512 PVRTC 4bpp texture; otherwise loadTexture
		// loads the same path.
		if (bPVRTC) {

			mSphereTextureID = loadPVRTCTexture("textures/sky" // sky texture
					+ scenes[currentScene].getSky() + ".png",
					GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG, 2048, 512);

		} else {

			mSphereTextureID = loadTexture(
			// sky texture
					"textures/sky" + scenes[currentScene].getSky() + ".png");
		}

		mCloudsTextureID = loadETC1Texture("textures/sky"
		// sky texture
				+ scenes[currentScene].getSky() + "_clouds.png");

		mWaterNormalID = loadETC1Texture("textures/normal.pkm");

		mTerrainTextureID = loadETC1Texture(
		// terrain
				"textures/terrain" + scenes[currentScene].getTerrain()
						+ ".pkm");

		lantern12_lm = loadETC1Texture("textures/lantern12_lm.pkm");
		lantern34_lm = loadETC1Texture("textures/lantern34_lm.pkm");
		lantern5_lm = loadETC1Texture("textures/lantern5_lm.pkm");
		lantern6_lm = loadETC1Texture("textures/lantern6_lm.pkm");

		wood1Texture = loadETC1Texture("textures/wood1.pkm");
		wood2Texture = loadETC1Texture("textures/wood2.pkm");

		flying12_lm = loadETC1Texture("textures/flying12-lm.pkm");
		flying34_lm = loadETC1Texture("textures/flying34-lm.pkm");

		// Fresh FullModel objects are created on each load, so the IDs held from a previous GL
		// context are replaced rather than reused.
		fmRiver = new FullModel();
		fmTerrain = new FullModel();
		fmTerrainEdge = new FullModel();
		fmSky = new FullModel();
		fmLantern = new FullModel();
		fmPier = new FullModel();
		fmTrees1 = new FullModel();
		fmTrees2 = new FullModel();
		fmBoat = new FullModel();
		fmGates = new FullModel();
		fmBridge = new FullModel();
		fmCastle = new FullModel();

		// Plain models go through loadModelToVBO, which derives the triangle count from the vertex
		// data. Terrain, edges and castle use separate stride and index files through
		// loadModelToVBOOptimized.
		loadModelToVBO(fmRiver, "models/river.bin", 5);
		loadModelToVBOOptimized(fmTerrain, "models/terrain.bin", 5);
		loadModelToVBOOptimized(fmTerrainEdge, "models/edges.bin", 5);
		loadModelToVBO(fmLantern, "models/lantern.bin", 5);
		loadModelToVBO(fmSky, "models/sky.bin", 5);
		loadModelToVBO(fmPier, "models/pier.bin", 5);
		loadModelToVBO(fmTrees1, "models/trees.bin", 5);
		loadModelToVBO(fmTrees2, "models/trees2.bin", 5);
		loadModelToVBO(fmBoat, "models/boat.bin", 5);
		loadModelToVBO(fmGates, "models/gates.bin", 5);
		loadModelToVBO(fmBridge, "models/bridge.bin", 5);
		loadModelToVBOOptimized(fmCastle, "models/castle", 5);

		// This night or day choice, and the matching ones below, must agree with
		// reloadSceneTextures, which repeats them when the scene changes at runtime.
		if (scenes[currentScene].getSkyType() == SkyType.Night) {
			fmTerrainEdge.textureID = loadETC1Texture("textures/edges.png");
		} else {
			fmTerrainEdge.textureID = loadETC1Texture("textures/edges-day.png");
		}
		fmTerrainEdge.lightMapID = loadETC1Texture("textures/edges_alpha.png");

		fmPier.textureID = loadETC1Texture("textures/pier.pkm");

		if (scenes[currentScene].getSkyType() == SkyType.Night) {
			fmTrees1.textureID = loadETC1Texture("textures/tree_diffuse.png");
		} else {
			fmTrees1.textureID = loadETC1Texture("textures/tree128-day.pkm");
		}

		fmTrees1.lightMapID = loadETC1Texture("textures/tree_alpha.png");

		if (scenes[currentScene].getSkyType() == SkyType.Night) {
			fmTrees2.textureID = loadETC1Texture("textures/treeline.png");
		} else {
			fmTrees2.textureID = loadETC1Texture("textures/treeline-day.png");
		}

		fmGates.textureID = loadETC1Texture("textures/torii-red.pkm");

		fmBridge.textureID = loadETC1Texture("textures/bridge.pkm");

		if (scenes[currentScene].getSkyType() == SkyType.Night) {
			fmCastle.textureID = loadETC1Texture("textures/castle_night.pkm");
		} else {
			fmCastle.textureID = loadETC1Texture("textures/castle_diffuse.pkm");
		}

		fmCastle.lightMapID = loadETC1Texture("textures/castle_alpha.pkm");

		// loadLanterns reads lantern12_lm, lantern34_lm, lantern5_lm, lantern6_lm, the wood
		// textures and the flying light maps, so it must run after those are loaded above.
		loadLanterns();

		fmFlare = new FullModel();

		loadModelToVBOOptimized(fmFlare, "models/flare.bin", 5);

		// The flare textures are loaded inside fillLensFlares, and fmFlare supplies the quad each
		// flare is drawn with.
		fillLensFlares();

		fmTreeBranches = new FullModel();

		loadModelToVBOOptimized(fmTreeBranches, "models/tree_branches", 5);

		if (scenes[currentScene].getSkyType() == SkyType.Night) {
			fmTreeBranches.textureID = loadETC1Texture("textures/tree2.pkm");
		} else {
			fmTreeBranches.textureID = loadETC1Texture("textures/tree2_day.pkm");
		}

		fmTreeBranches.lightMapID = loadETC1Texture("textures/tree2_alpha.pkm");

		fmTreeTrunks = new FullModel();

		loadModelToVBOOptimized(fmTreeTrunks, "models/tree_trunks", 5);
	}

	/**
	 * Swaps only the textures that depend on the scene: sky, clouds, terrain and the diffuse
	 * textures of the edges, trees, treeline, castle and branches. Light maps, models and lantern
	 * textures stay loaded. It calls GL, so it runs from the draw path (updateTimeOfDay and
	 * reloadRequestedScene).
	 */
	private void reloadSceneTextures() {

		// reload everything that depends on the scene

		// textures

		unloadTexture(mSphereTextureID);
		// Each old texture is released before its field is overwritten with a new ID; otherwise
		// the previous texture would stay allocated.
		unloadTexture(mCloudsTextureID);
		unloadTexture(mTerrainTextureID);

		unloadTexture(fmTerrainEdge.textureID);
		unloadTexture(fmTrees1.textureID);
		unloadTexture(fmTrees2.textureID);
		unloadTexture(fmCastle.textureID);
		unloadTexture(fmTreeBranches.textureID);

		// Same sky and terrain naming as in loadTextures; for example, scene index 3 loads sky4
		// and terrain3.
		if (bPVRTC) {

			mSphereTextureID = loadPVRTCTexture("textures/sky" // sky texture
					+ scenes[currentScene].getSky() + ".png",
					GL_COMPRESSED_RGBA_PVRTC_4BPPV1_IMG, 2048, 512);

		} else {

			mSphereTextureID = loadTexture(
			// sky texture
					"textures/sky" + scenes[currentScene].getSky() + ".png");
		}

		mCloudsTextureID = loadETC1Texture("textures/sky"
		// sky texture
				+ scenes[currentScene].getSky() + "_clouds.png");

		mTerrainTextureID = loadETC1Texture(
		// terrain
				"textures/terrain" + scenes[currentScene].getTerrain()
						+ ".pkm");

		if (scenes[currentScene].getSkyType() == SkyType.Night) {
			fmTerrainEdge.textureID = loadETC1Texture("textures/edges.png");
		} else {
			fmTerrainEdge.textureID = loadETC1Texture("textures/edges-day.png");
		}

		if (scenes[currentScene].getSkyType() == SkyType.Night) {
			fmTrees1.textureID = loadETC1Texture("textures/tree_diffuse.png");
		} else {
			fmTrees1.textureID = loadETC1Texture("textures/tree128-day.pkm");
		}

		if (scenes[currentScene].getSkyType() == SkyType.Night) {
			fmTrees2.textureID = loadETC1Texture("textures/treeline.png");
		} else {
			fmTrees2.textureID = loadETC1Texture("textures/treeline-day.png");
		}

		if (scenes[currentScene].getSkyType() == SkyType.Night) {
			fmCastle.textureID = loadETC1Texture("textures/castle_night.pkm");
		} else {
			fmCastle.textureID = loadETC1Texture("textures/castle_diffuse.pkm");
		}

		if (scenes[currentScene].getSkyType() == SkyType.Night) {
			fmTreeBranches.textureID = loadETC1Texture("textures/tree2.pkm");
		} else {
			fmTreeBranches.textureID = loadETC1Texture("textures/tree2_day.pkm");
		}

	}

	/**
	 * Builds the eight lens-flare elements. Each has a texture, an offset along the line from the
	 * sun's screen position through the screen centre, a size and a color. In drawLensFlare,
	 * offset 0 sits on the sun, 1 on the centre, and values above 1 land past the centre on the
	 * opposite side.
	 */
	private void fillLensFlares() {
		int flare6Texture = loadETC1Texture("textures/flares/flare6.pkm", true);
		int flare7Texture = loadETC1Texture("textures/flares/flare7.pkm", true);
		int flare8Texture = loadETC1Texture("textures/flares/flare8.pkm", true);
		int flare9Texture = loadETC1Texture("textures/flares/flare9.pkm", true);

		lensFlares = new LensFlare[8];

		// Element 0 sits on the sun itself; drawLensFlare skips it in scene 0.
		lensFlares[0] = new LensFlare(flare6Texture, 0.0f, 0.35f, new GLColor(
				168, 161, 136));
		lensFlares[1] = new LensFlare(flare8Texture, -0.45f, 0.075f,
				new GLColor(168, 89, 127));
		lensFlares[2] = new LensFlare(flare7Texture, 1.55f, 0.45f,
				new GLColor(0.7f, 0.7f, 0.7f));

		lensFlares[3] = new LensFlare(flare9Texture, 2.1f, 0.07f, new GLColor(
				65, 12, 102));

		lensFlares[4] = new LensFlare(flare9Texture, 1.8f, 0.08f, new GLColor(
				106, 106, 77));
		lensFlares[5] = new LensFlare(flare9Texture, 1.3f, 0.15f, new GLColor(
				28, 26, 116));
		lensFlares[6] = new LensFlare(flare9Texture, 1.1f, 0.10f, new GLColor(
				93, 39, 107));
		lensFlares[7] = new LensFlare(flare9Texture, 0.8f, 0.2f, new GLColor(
				106, 106, 77));

	}

	private LensFlare[] lensFlares;

	/**
	 * Loads a model stored as two files, "<path>-strides.bin" for vertices and
	 * "<path>-indices.bin" for indices. ".bin" is stripped first, so "models/terrain.bin" and
	 * "models/castle" both work. The index size in temp[1] is divided by 2 (bytes per 16-bit
	 * index) and by 3 (indices per triangle); for example, 6000 gives 1000 triangles, and draws
	 * use numIndeces * 3 indices.
	 */
	protected void loadModelToVBOOptimized(FullModel model, String path,
			int divider) {
		String p = path.replace(".bin", "");

		int[] temp = { 0, 0 };

		loadResourceToBuffer(GLES20.GL_ARRAY_BUFFER, p + "-strides.bin", temp);

		model.bufferCoordsID = temp[0];

		loadResourceToBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, p
				+ "-indices.bin", temp);

		model.bufferIndecesID = temp[0];
		model.numIndeces = temp[1] / 2 / 3;

	}

	/**
	 * Builds five floating-lantern types and two flying types, then assigns each lantern a random
	 * type once. Types bundle alternative lantern and plank models with their diffuse, wood and
	 * light-map textures.
	 */
	private void loadLanterns() {

		FullModel lantern1 = new FullModel();
		FullModel lantern2 = new FullModel();
		FullModel lantern3 = new FullModel();
		FullModel lantern4 = new FullModel();
		FullModel lantern5 = new FullModel();
		FullModel lantern6 = new FullModel();
		FullModel plank1 = new FullModel();
		FullModel plank2 = new FullModel();
		FullModel plank3 = new FullModel();
		FullModel plank4 = new FullModel();

		loadModelToVBO(lantern1, "models/lanterns/lantern1.bin", 5);
		loadModelToVBO(lantern2, "models/lanterns/lantern2.bin", 5);
		loadModelToVBO(lantern3, "models/lanterns/lantern3.bin", 5);
		// These three lantern models are paired with planks 3 and 4 in the types below.
		loadModelToVBO(lantern4, "models/lanterns/lantern4_plank3.bin", 5);
		loadModelToVBO(lantern5, "models/lanterns/lantern5_plank3.bin", 5);
		loadModelToVBO(lantern6, "models/lanterns/lantern6_plank4.bin", 5);
		loadModelToVBO(plank1, "models/planks/plank1.bin", 5);
		loadModelToVBO(plank2, "models/planks/plank2.bin", 5);
		loadModelToVBO(plank3, "models/planks/plank3.bin", 5);
		loadModelToVBO(plank4, "models/planks/plank4.bin", 5);

		FullModel flying1 = new FullModel();
		FullModel flying2 = new FullModel();
		FullModel flying3 = new FullModel();
		FullModel flying4 = new FullModel();

		loadModelToVBO(flying1, "models/lanterns/flying1.bin", 5);
		loadModelToVBO(flying2, "models/lanterns/flying2.bin", 5);
		loadModelToVBO(flying3, "models/lanterns/flying3.bin", 5);
		loadModelToVBO(flying4, "models/lanterns/flying4.bin", 5);

		// floating lanterns
		lanternTypes = new LanternContainer[5];

		// type1
		lanternTypes[0] = new LanternContainer(new FullModel[] { lantern1,
				lantern2 }, new FullModel[] { plank1, plank2 },
				new int[] { loadETC1Texture("textures/lantern12_diffuse.pkm") },
				new int[] { wood1Texture, wood2Texture }, new int[] {
						lantern12_lm, lantern12_lm }, false);

		// type2
		lanternTypes[1] = new LanternContainer(new FullModel[] { lantern3 },
				new FullModel[] { plank1, plank2 },
				new int[] { loadETC1Texture("textures/lantern34_diffuse.pkm") },
				new int[] { wood1Texture, wood2Texture },
				new int[] { lantern34_lm }, false);

		// type3
		lanternTypes[2] = new LanternContainer(new FullModel[] { lantern4 },
				new FullModel[] { plank3 },
				new int[] { loadETC1Texture("textures/lantern34_diffuse.pkm") },
				new int[] { wood1Texture, wood2Texture },
				new int[] { lantern34_lm }, false);
		// type4
		lanternTypes[3] = new LanternContainer(new FullModel[] { lantern5 },
				new FullModel[] { plank3 },
				new int[] { loadETC1Texture("textures/lantern5_diffuse.pkm") },
				new int[] { wood1Texture, wood2Texture },
				new int[] { lantern5_lm }, false);
		// type5
		lanternTypes[4] = new LanternContainer(new FullModel[] { lantern6 },
				new FullModel[] { plank4 },
				new int[] { loadETC1Texture("textures/lantern6_diffuse.pkm") },
				new int[] { wood1Texture, wood2Texture },
				new int[] { lantern6_lm }, true);

		// flying lanterns
		flyingTypes = new LanternContainer[2];

		// type1
		flyingTypes[0] = new LanternContainer(new FullModel[] { flying1,
				flying2 }, new FullModel[] {},
				new int[] { loadETC1Texture("textures/flying12-diffuse.pkm") },
				new int[] {}, new int[] { flying12_lm, flying12_lm }, false);

		// type2
		flyingTypes[1] = new LanternContainer(new FullModel[] { flying3,
				flying4 }, new FullModel[] {},
				new int[] { loadETC1Texture("textures/flying34-diffuse.pkm") },
				new int[] {}, new int[] { flying34_lm, flying34_lm }, false);

		// Params are created only when absent, so a GL reload keeps each lantern's existing
		// choice. The chosen container is randomized before its values are copied into the
		// lantern's own params, so later randomizing of the shared container does not change
		// lanterns that are already set.
		if (lanternsParams == null) {

			Random rr = new Random();

			lanternsParams = new LanternParams[lanternsSpeed.length];

			for (int i = 0; i < lanternsSpeed.length; i++) {

				// nextInt(5) picks a type index from 0 to 4 with equal weight.
				LanternContainer lt = lanternTypes[rr
						.nextInt(lanternTypes.length)];

				lt.randomize();

				lanternsParams[i] = new LanternParams();
				lanternsParams[i].setLantern(lt.getLantern());
				lanternsParams[i].setLanternTexture(lt.getLanternTexture());
				lanternsParams[i].setPlank(lt.getPlank());
				lanternsParams[i].setPlankTexture(lt.getPlankTexture());
				lanternsParams[i].setCullFace(lt.isCullFace());
				lanternsParams[i].setLanternLM(lt.getLanternLM());
			}
		}

		// Same as above for the six flying lanterns, choosing between two types.
		if (flyingParams == null) {

			Random rr = new Random();

			flyingParams = new LanternParams[flyingSpeed.length];

			for (int i = 0; i < flyingSpeed.length; i++) {

				LanternContainer lt = flyingTypes[rr
						.nextInt(flyingTypes.length)];

				lt.randomize();

				flyingParams[i] = new LanternParams();
				flyingParams[i].setLantern(lt.getLantern());
				flyingParams[i].setLanternTexture(lt.getLanternTexture());
				flyingParams[i].setLanternLM(lt.getLanternLM());
				flyingParams[i].setCullFace(lt.isCullFace());
			}
		}
	}

	/**
	 * Loads a non-indexed vertex file and builds an index buffer for it. temp[1] / 4 / 3 / divider
	 * turns the size into triangles with 4-byte floats, 3 vertices per triangle and divider floats
	 * per vertex; for example, 600 bytes with divider 5 gives 10 triangles. fillBuffer then
	 * receives that triangle count and returns the index buffer ID in temp[0].
	 */
	protected void loadModelToVBO(FullModel model, String path, int divider) {
		int[] temp = { 0, 0 };

		loadResourceToBuffer(GLES20.GL_ARRAY_BUFFER, path, temp);

		model.bufferCoordsID = temp[0];
		model.numIndeces = temp[1] / 4 / 3 / divider;

		fillBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, model.numIndeces, temp);

		model.bufferIndecesID = temp[0];
	}

	/**
	 * Binds both buffers, so the attribute offsets and glDrawElements calls that follow read from
	 * this model.
	 */
	protected void bindBuffers(FullModel model) {

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.bufferCoordsID);

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
				model.bufferIndecesID);
	}

	/**
	 * Unbinds both buffers. This is needed before drawing from client-side arrays, such as
	 * drawVignette's FloatBuffer, because with an array buffer bound the pointer argument is read
	 * as a byte offset into that buffer.
	 */
	@Override
	protected void unbindBuffers() {

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}

	/**
	 * Releases the textures, shader programs and vertex and index buffers created by loadTextures,
	 * loadLanterns and createShaders. The buffer IDs are collected into one array for a single
	 * delete call.
	 */
	@Override
	public void freeGLResources() {

		unloadTexture(mVignetteTextureID);
		unloadTexture(mSphereTextureID);
		unloadTexture(mCloudsTextureID);
		unloadTexture(mWaterNormalID);
		unloadTexture(mTerrainTextureID);

		unloadTexture(fmTerrainEdge.textureID);
		unloadTexture(fmTerrainEdge.lightMapID);
		unloadTexture(fmPier.textureID);
		unloadTexture(fmTrees1.textureID);
		unloadTexture(fmTrees1.lightMapID);
		unloadTexture(fmTrees2.textureID);
		unloadTexture(fmGates.textureID);
		unloadTexture(fmBridge.textureID);
		unloadTexture(fmCastle.textureID);
		unloadTexture(fmCastle.lightMapID);
		unloadTexture(fmTreeBranches.textureID);
		unloadTexture(fmTreeBranches.lightMapID);

		unloadTexture(lantern12_lm);
		unloadTexture(lantern34_lm);
		unloadTexture(lantern5_lm);
		unloadTexture(lantern6_lm);

		unloadTexture(wood1Texture);
		unloadTexture(wood2Texture);

		unloadTexture(flying12_lm);
		unloadTexture(flying34_lm);

		dummyShader.delete();
		fogShader2.delete();
		fogShaderAT2.delete();
		waterShader2.delete();
		pierShader.delete();
		lanternShader.delete();

		maskShader.delete();

		cloudsShader.delete();
		cloudsDayShader.delete();

		// Release the buffers
		int[] buffers = { fmRiver.bufferCoordsID, fmRiver.bufferIndecesID,
				fmSky.bufferCoordsID, fmSky.bufferIndecesID,
				fmLantern.bufferCoordsID, fmLantern.bufferIndecesID,
				fmTerrain.bufferCoordsID, fmTerrain.bufferIndecesID,
				fmTerrainEdge.bufferCoordsID, fmTerrainEdge.bufferIndecesID,
				fmPier.bufferCoordsID, fmPier.bufferIndecesID,
				fmTrees1.bufferCoordsID, fmTrees1.bufferIndecesID,
				fmTrees2.bufferCoordsID, fmTrees2.bufferIndecesID,
				fmBoat.bufferCoordsID, fmBoat.bufferIndecesID,
				fmGates.bufferCoordsID, fmGates.bufferIndecesID,
				fmBridge.bufferCoordsID, fmBridge.bufferIndecesID,
				fmCastle.bufferCoordsID, fmCastle.bufferIndecesID,
				fmFlare.bufferCoordsID, fmFlare.bufferIndecesID,
				fmTreeBranches.bufferCoordsID, fmTreeBranches.bufferIndecesID,
				fmTreeTrunks.bufferCoordsID, fmTreeTrunks.bufferIndecesID };

		// 30 IDs, one coordinate buffer and one index buffer for each of the 15 models listed.
		GLES20.glDeleteBuffers(buffers.length, buffers, 0);
	}

	private boolean bAutoRotate;

	private int depthbufferHandleWater;
	protected FullModel fmFlare;

	/**
	 * Runs the per-frame state updates before the base renderer draws. The gate swap must happen
	 * here on the GL thread because setGate only records the request.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {

		if (bReloadGate) {

			unloadTexture(fmGates.textureID);

			// "-" means no gate. Any other value is a file name under "textures/" loaded as ETC1,
			// and the gate is drawn only in the second case.
			if (!mGateTexture.equals("-")) {
				fmGates.textureID = loadETC1Texture("textures/" + mGateTexture);

				bDrawGate = true;

			} else {
				bDrawGate = false;
			}

			bReloadGate = false;
		}

		if (bAutoRotate) {

			// An impulse other than ±1 decays by (1 - dt/600) each frame; for example, 40 with dt
			// = 16 ms becomes about 38.9. Once its magnitude drops below 1, it snaps to ±1 and
			// keeps the last direction. A starting value of 0 becomes 1, so auto-rotation begins
			// at 2 degrees per second.
			if (rotationImpulse != 1 && rotationImpulse != -1) {

				rotationImpulse = rotationImpulse
						* (1f - (System.currentTimeMillis() - lastFrameTime)
								/ 600.0f);

				if (Math.abs(rotationImpulse) < 1) {
					if (rotationImpulse < 0) {
						rotationImpulse = -1;
					} else {
						rotationImpulse = 1;
					}
				}

			}

			// The magnitude is capped at 40, which is the value changeSpeed sets, giving at most
			// 80 degrees per second.
			if (Math.abs(rotationImpulse) > 40) {
				if (rotationImpulse < 0) {
					rotationImpulse = -40;
				} else {
					rotationImpulse = 40;
				}
			}

			angleYaw += (System.currentTimeMillis() - lastFrameTime) / 1000f
					* rotationImpulse * 2;

			// Java's % keeps the sign, so angleYaw stays within (-360, 360) in either rotation
			// direction.
			angleYaw = angleYaw % 360f;
		} else {
			// draw saved rotation

			angleYaw = savedAngle;
		}

		// Zoom decays by the same per-frame factor and stops below 0.015. Starting at π,
		// sin(zoomImpulse) rises to 1 near π/2 and falls back toward 0, so initFOV zooms in and
		// then out again.
		if (zoomImpulse > 0) {

			zoomImpulse = zoomImpulse
					* (1f - (System.currentTimeMillis() - lastFrameTime) / 600f);

			if (zoomImpulse < 0.015f) {
				zoomImpulse = 0;
			}

		}

		super.onDrawFrame(gl);

		// save current rotation to prefs every 30 frames
		if (isPreview && framesCount % 30 == 0) {

			Prefs.setSavedRotation(mWallpaper.getContext()
					.getSharedPreferences("org.nortavo.livewallpaperwatervr",
							Context.MODE_PRIVATE), angleYaw);

		}

		framesCount++;

		// fps = frames · 1000 / elapsed ms; for example, 600 frames over 10000 ms logs 60. The
		// counters reset every 3,000,000 ms in drawSceneObjects.
		if (bDebug && framesCount % 100 == 0) {
			Log.d(TAG, "fps: " + framesCount * 1000
					/ (System.currentTimeMillis() - startTimeMillis));
		}
	}

	/**
	 * Returns the phase of the 2500 ms base cycle in [0, 1]; for example, 1250 ms into the cycle
	 * gives 0.5. It also sets lastFrameTime if it is still 0, so the first frame's deltas are not
	 * measured from time 0. A new cycle starts when more than rotationSpeed ms have passed.
	 */
	double getBaseRotation() {

		long time = System.currentTimeMillis();

		if (lastFrameTime == 0) {

			lastFrameTime = time;
		}

		if (cameraTimer == 0.0 || (time - cameraTimer) > rotationSpeed) {

			cameraTimer = time;

			// New random values are drawn once per 2500 ms cycle.
			nextScale1 = (float) (Math.random() * 0.35);
			nextScaleShadow = (float) (Math.random() * 1.0);

		}
		return (time - cameraTimer) / (double) rotationSpeed;
	}

	/**
	 * Phase in [0, 1] of the 85000 ms cycle. It drives lantern spin and the bridge or pier
	 * shader's fTime.
	 */
	double getSlowRotation() {

		long time = System.currentTimeMillis();

		if (slowRotationTimer == 0
				|| (time - slowRotationTimer) > slowRotationSpeed) {

			slowRotationTimer = time;
		}

		return ((double) time - slowRotationTimer) / slowRotationSpeed;
	}

	/**
	 * Phase in [0, 1] of the 150 ms cycle. drawSceneObjects scales it by 0.4 and uses it as the
	 * lantern flicker value.
	 */
	double getFastRotation() {

		long time = System.currentTimeMillis();

		if (fastRotationTimer == 0
				|| (time - fastRotationTimer) > fastRotationSpeed) {

			fastRotationTimer = time;
		}

		return ((double) time - fastRotationTimer) / fastRotationSpeed;
	}

	/**
	 * Fraction of the local day elapsed; for example, 18:30 gives (18 + 30/60) / 24 ≈ 0.771.
	 */
	private float getTimeCoefficient() {

		time.setToNow();

		return (time.hour + time.minute / 60f) / 24f;
	}

	/**
	 * Maps the day fraction to a preset: before 06:00 gives scene 0, 06:00–09:00 scene 1,
	 * 09:00–17:00 scene 3, 17:00–19:00 scene 2, and from 19:00 scene 0 again (0.25 is 06:00 and
	 * 0.375 is 09:00). For example, 0.771 lies between 17/24 ≈ 0.708 and 19/24 ≈ 0.792, so it
	 * gives scene 2. Textures reload only when the index actually changes.
	 */
	private void updateTimeOfDay(float timeCoefficient) {

		int scene = currentScene;

		if (timeCoefficient < 0.25f) {
			currentScene = 0;
		}
		if (timeCoefficient >= 0.25f && timeCoefficient < 0.375f) {
			currentScene = 1;
		}
		if (timeCoefficient >= (9f / 24f) && timeCoefficient < (17f / 24f)) {
			currentScene = 3;
		}
		if (timeCoefficient >= (17f / 24f) && timeCoefficient < (19f / 24f)) {
			currentScene = 2;
		}
		if (timeCoefficient >= (19f / 24f)) {
			currentScene = 0;
		}

		if (scene != currentScene) {
			reloadSceneTextures();
		}
	}

	private float nextScale1 = 1f;
	private float nextScaleShadow = 1f;
	private String mGateTexture;

	private float eyeX = 0f;
	private float eyeY = 0f;
	private float eyeZ = 0f;

	/**
	 * Reads the head orientation once per frame, then draws either one full-screen view or two eye
	 * views with the same angles.
	 */
	@Override
	public void drawObjects() {

		// When setPerformActualDraw(false) has been called, the frame is skipped entirely,
		// including sensor reads and any pending scene reload.
		if (!bActualDraw) {
			return;
		}

		// The angles stay 0 when no head-tracking mode matches, giving a fixed camera.
		float yaw = 0f;
		float roll = 0f;
		float pitch = 0f;

		if (headtrackingMode == HeadtrackingMode.Rotation
				|| headtrackingMode == HeadtrackingMode.GameRotation) {
			// SensorsHelper reports radians; dividing by π and multiplying by 180 converts them to
			// degrees for the camera rotations.
			yaw = sensorsHelper.getRotX() / 3.1415925f * 180.0f;
			pitch = sensorsHelper.getRotY() / 3.1415925f * 180.0f;
			roll = sensorsHelper.getRotZ() / 3.1415925f * 180.0f;
		}

		if (headtrackingMode == HeadtrackingMode.Google) {

			// The head-view matrix is turned -90 degrees about X and 90 degrees about Z before
			// extraction, putting it into the Z-up axes that positionCamera uses.
			headTracker.getLastHeadView(headTrackMatrix, 0);

			rotateMatrix(headTrackMatrix, 0, -90f, 1f, 0f, 0f);
			rotateMatrix(headTrackMatrix, 0, 90f, 0f, 0f, 1f);

			// Euler angles from the head view matrix
			yaw = (float) Math.atan2(headTrackMatrix[9], headTrackMatrix[10])
					/ 3.1415925f * 180.0f;
			// asin limits pitch to [-90, 90] degrees, and the atan2 terms give (-180, 180]. The
			// tilt exit below compares pitch against 75–90 degrees.
			pitch = (float) Math.asin(-headTrackMatrix[8]) / 3.1415925f
					* 180.0f;
			roll = (float) Math.atan2(headTrackMatrix[4], headTrackMatrix[0])
					/ 3.1415925f * 180.0f;
		}

		// Tilting sideways by 75–90 degrees closes the activity. The check waits until frameCount
		// exceeds 90 so that a tilted start does not exit at once. Exit by tilt stays off until
		// the VR view sets it from its setting, so the wallpaper never reaches it.
		if (bExitByTilt && pitch > SELECTION_TILT_MIN && pitch < SELECTION_TILT_MAX
				&& mContext != null && frameCount > 90) {
			// The phone vibrates first, and then the hosting Activity is finished; mContext must
			// be an Activity for the cast to hold.
			vibrate();
			((Activity) mContext).finish();
		}

		if (!bVRMode) {

			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);

			drawSceneObjects(ViewportMode.Wallpaper, yaw, pitch, roll);

			// The vignette texture darkens the frame's edges over everything drawn.
			if (bDrawVignette) {
				// Depth testing is turned off so the vignette is not rejected by the scene's depth
				// values, and alpha blending lets it darken only where its texture has alpha. Both
				// states are restored afterwards for the next frame.
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				dummyShader.use();
				setTexture2D(0, mVignetteTextureID, dummyShader.msTextureHandle);
				// The vignette comes from a client-side FloatBuffer, so any bound VBO must be
				// cleared first.
				unbindBuffers();
				drawVignette();
				GLES20.glDisable(GLES20.GL_BLEND);
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			}

		} else {

			// In fisheye mode each eye is rendered into mVRFBO, then warped onto its screen half
			// through the fisheye mesh. Both eyes share one framebuffer, so the left eye's warp
			// must finish before the right eye's scene overwrites that texture.
			if (isES3() && bVRFisheyeMode) {

				// The whole back buffer is cleared once at full size, because the per-eye
				// viewports that follow cover only half of it.
				setViewport(ViewportMode.Wallpaper, true);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
						| GLES20.GL_DEPTH_BUFFER_BIT);

				setViewport(ViewportMode.Left);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
						| GLES20.GL_DEPTH_BUFFER_BIT);

				drawSceneObjects(ViewportMode.Left, yaw, pitch, roll);
				// draw the eye texture to the screen through the fisheye mesh
				setViewport(ViewportMode.Left, true);

				drawFisheye();

				setViewport(ViewportMode.Right);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
						| GLES20.GL_DEPTH_BUFFER_BIT);

				drawSceneObjects(ViewportMode.Right, yaw, pitch, roll);
				// draw the eye texture to the screen through the fisheye mesh
				setViewport(ViewportMode.Right, true);

				drawFisheye();

			} else {
				// Without fisheye, both eyes draw straight to the back buffer, so one full clear
				// covers both halves.
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
						| GLES20.GL_DEPTH_BUFFER_BIT);

				// draw left eye
				setViewport(ViewportMode.Left);
				drawSceneObjects(ViewportMode.Left, yaw, pitch, roll);

				// draw right eye
				setViewport(ViewportMode.Right);
				drawSceneObjects(ViewportMode.Right, yaw, pitch, roll);
			}

			// Pending scene changes are applied only after both eyes have drawn, so the two eyes
			// never show different presets in one frame.
			reloadRequestedScene();
		}
	}

	/**
	 * Applies a scene change requested by onCardboardTrigger on the GL thread. Any index past the
	 * last preset wraps to 0 before the textures are reloaded.
	 */
	private void reloadRequestedScene() {
		if (bReloadScene) {

			if (currentScene > 3) {
				currentScene = 0;
			}

			reloadSceneTextures();

			bReloadScene = false;
		}
	}

	/**
	 * Draws one eye for the Cardboard view the way drawObjects' VR branch draws each eye, and
	 * after the right eye applies a scene switch requested by onCardboardTrigger.
	 */
	public void drawOneEye(ViewportMode mode, float yaw, float pitch, float roll) {
		// Outside fisheye mode, this draws into the eye's half of the back buffer without clearing
		// it.
		setViewport(mode);
		if (isES3() && bVRFisheyeMode) {
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
					| GLES20.GL_DEPTH_BUFFER_BIT);
			drawSceneObjects(mode, yaw, pitch, roll);
			setViewport(mode, true);
			drawFisheye();
		} else {
			drawSceneObjects(mode, yaw, pitch, roll);
		}
		// Only the right eye triggers the reload, so both eyes of one frame use the same preset.
		if (mode == ViewportMode.Right) {
			reloadRequestedScene();
		}
	}

	/**
	 * Draws the eye framebuffer's texture through the flat vignette quad with dummyShader, instead
	 * of the fisheye mesh.
	 */
	private void drawLensVignette() {

		dummyShader.use();

		setTexture2D(0, mVRFBO.getTextureHandle(), dummyShader.msTextureHandle);

		unbindBuffers();

		drawVignette();
	}

	/**
	 * The plain form always renders to the normal target for the mode; in fisheye mode that is the
	 * eye framebuffer.
	 */
	@Override
	public void setViewport(ViewportMode mode) {
		setViewport(mode, false);
	}

	/**
	 * Chooses the render target, viewport and projection for a view. Wallpaper uses the full back
	 * buffer. In fisheye mode on ES3, Left and Right use the whole eye framebuffer unless
	 * directDraw is set; otherwise they use the matching half of the back buffer. For example, at
	 * 1920×1080 each half is 960×1080 with aspect 0.889, so initFOV takes its portrait branch.
	 */
	@Override
	public void setViewport(ViewportMode mode, boolean directDraw) {

		if (mode == ViewportMode.Wallpaper) {

			// use full screen viewport
			GLES20.glViewport(0, 0, screenWidth, screenHeight);

			// switch to backbuffer
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

			// Recomputing the projection here also applies the current zoom, since initFOV reads
			// zoomImpulse.
			initFOV(screenWidth, screenHeight);
		} else {

			if (mode == ViewportMode.Left) {
				// directDraw is true when the eye image is copied to the screen. That copy must go
				// to the back buffer half rather than into the framebuffer it samples.
				if (isES3() && bVRFisheyeMode && !directDraw) {
					// for Left eye draw, we use whole FB
					GLES20.glViewport(0, 0, mVRFBO.getWidth(),
							mVRFBO.getHeight());
					GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
							mVRFBO.getFramebufferHandle());
				} else {
					// for Left eye draw, we use left viewport
					GLES20.glViewport(0, 0, screenWidth / 2, screenHeight);

					// switch to backbuffer
					GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				}
			}

			if (mode == ViewportMode.Right) {
				if (isES3() && bVRFisheyeMode && !directDraw) {
					// for Right eye draw, we use whole FB
					GLES20.glViewport(0, 0, mVRFBO.getWidth(),
							mVRFBO.getHeight());
					GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
							mVRFBO.getFramebufferHandle());
				} else {
					// for Right eye draw, we use right viewport
					GLES20.glViewport(screenWidth / 2, 0, screenWidth / 2,
							screenHeight);

					// switch to backbuffer
					GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				}
			}

			// Both eye paths use the half-screen aspect; the eye framebuffer is half the screen
			// scaled evenly by fisheyeQuality, so its aspect matches apart from integer rounding.
			initFOV(screenWidth / 2, screenHeight);
		}
	}

	/**
	 * Fisheye rendering also requires isES3(); on other contexts both eyes take the direct
	 * half-screen path.
	 */
	protected boolean bVRFisheyeMode = true;

	/**
	 * Tilt window, in degrees of pitch, for exiting by tilt in drawObjects.
	 */
	private static final float SELECTION_TILT_MIN = 75f;
	private static final float SELECTION_TILT_MAX = 90f;

	/**
	 * Draws only the masked objects (terrain edges, tree branches and castle) with the current
	 * preset's fog. There are no terrain, water, lanterns or sky, and no reflection pass.
	 */
	public void drawTest(ViewportMode mode, float yaw, float pitch, float roll) {
		positionCamera(mode, yaw, pitch, roll);

		GLES20.glDisable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_CULL_FACE);

		GLES20.glCullFace(GLES20.GL_BACK);

		positionCamera(mode, yaw, pitch, roll);

		GLES20.glDisable(GLES20.GL_CULL_FACE);

		maskShader.use();

		// Fog uniforms belong to each shader program, so they are set again whenever a different
		// shader is made current.
		GLES20.glUniform4f(maskShader.fogColor_1, scenes[currentScene]
				.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
				scenes[currentScene].getFogColor1()[2],
				scenes[currentScene].getFogColor1()[3]);

		GLES20.glUniform4f(maskShader.fogColor_2, scenes[currentScene]
				.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
				scenes[currentScene].getFogColor2()[2],
				scenes[currentScene].getFogColor2()[3]);

		GLES20.glUniform1f(maskShader.fogDistance,
				scenes[currentScene].getFogDistance());

		GLES20.glUniform1f(maskShader.fogStartDistance,
				scenes[currentScene].getFogStartDistance());

		GLES20.glUniform1f(maskShader.ZFOG_OFFSET,
				scenes[currentScene].getZFOG_OFFSET());

		GLES20.glUniform1f(maskShader.ZFOG_COEFFICIENT,
				scenes[currentScene].getZFOG_COEFFICIENT());

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmTerrainEdge.textureID);

		GLES20.glUniform1i(maskShader.sTexture, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmTerrainEdge.lightMapID);

		GLES20.glUniform1i(maskShader.sMask, 1);

		drawGenericObjectVBO_Masked(fmTerrainEdge);

		setTexture2D(0, fmTreeBranches.textureID, maskShader.sTexture);
		setTexture2D(1, fmTreeBranches.lightMapID, maskShader.sMask);

		drawGenericObjectVBO_Masked(fmTreeBranches);

		// CASTLE

		GLES20.glEnable(GLES20.GL_CULL_FACE);

		GLES20.glCullFace(GLES20.GL_BACK);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmCastle.textureID);

		GLES20.glUniform1i(maskShader.sTexture, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmCastle.lightMapID);

		GLES20.glUniform1i(maskShader.sMask, 1);

		drawGenericObjectVBO_Masked(fmCastle);

	}

	public void drawSceneObjects(ViewportMode mode, float yaw, float pitch,
			float roll) {
		// All three phases are read once per call, so every object in this view animates from the
		// same moment.
		double base = getBaseRotation();

		double slowRotation = getSlowRotation();
		// Flicker value stays in [0, 0.4].
		double fastRotation = getFastRotation() * 0.4f;

		// Outside VR, yaw is passed through clamp with bounds 85 and 120, which limits
		// positionCamera's tilt about X to between 5 and -30 degrees.
		if (!bVRMode)
			yaw = clamp(yaw, 85f, 120f);

		long time = System.currentTimeMillis();

		// After 3,000,000 ms (50 minutes), the water time base and the fps counters restart, so
		// the water shader's time in seconds stays below 3000.
		if (time - startTimeMillis > 3000000l) {
			startTimeMillis = time;
			framesCount = 0;
		}

		// A scene fixed by the trigger or by setScene with an index is not replaced by the time of
		// day.
		if (bDynamicScene && !bForceKeepScene) {
			updateTimeOfDay(getTimeCoefficient());
		}

		// ############# DRAW MAIN SCENE (VIEW)

		GLES20.glDisable(GLES20.GL_BLEND);

		// Blending is off for the opaque scene.
		GLES20.glEnable(GLES20.GL_CULL_FACE);

		GLES20.glCullFace(GLES20.GL_BACK);

		positionCamera(mode, yaw, pitch, roll);

		// === Terrain

		GLES20.glDisable(GLES20.GL_CULL_FACE);

		// First pass, the direct view: terrain edges and tree branches are drawn two-sided with
		// the masked fog shader, texture on unit 0 and mask on unit 1.
		maskShader.use();

		// Draw texture

		GLES20.glUniform4f(maskShader.fogColor_1, scenes[currentScene]
				.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
				scenes[currentScene].getFogColor1()[2],
				scenes[currentScene].getFogColor1()[3]);

		// Both fog colors, the fog distances and the Z-fog terms come from scenes[currentScene],
		// so switching preset changes the look without touching geometry.
		GLES20.glUniform4f(maskShader.fogColor_2, scenes[currentScene]
				.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
				scenes[currentScene].getFogColor2()[2],
				scenes[currentScene].getFogColor2()[3]);

		GLES20.glUniform1f(maskShader.fogDistance,
				scenes[currentScene].getFogDistance());

		GLES20.glUniform1f(maskShader.fogStartDistance,
				scenes[currentScene].getFogStartDistance());

		GLES20.glUniform1f(maskShader.ZFOG_OFFSET,
				scenes[currentScene].getZFOG_OFFSET());

		GLES20.glUniform1f(maskShader.ZFOG_COEFFICIENT,
				scenes[currentScene].getZFOG_COEFFICIENT());

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmTerrainEdge.textureID);

		GLES20.glUniform1i(maskShader.sTexture, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmTerrainEdge.lightMapID);

		GLES20.glUniform1i(maskShader.sMask, 1);

		drawGenericObjectVBO_Masked(fmTerrainEdge);

		// DRAW TREES

		setTexture2D(0, fmTreeBranches.textureID, maskShader.sTexture);
		// The branches reuse the same two texture units and the same program state; only the bound
		// textures change.
		setTexture2D(1, fmTreeBranches.lightMapID, maskShader.sMask);

		drawGenericObjectVBO_Masked(fmTreeBranches);

		// draw castle

		GLES20.glEnable(GLES20.GL_CULL_FACE);

		// The castle is drawn with back faces culled, unlike the edges and branches above.
		GLES20.glCullFace(GLES20.GL_BACK);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmCastle.textureID);

		GLES20.glUniform1i(maskShader.sTexture, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmCastle.lightMapID);

		GLES20.glUniform1i(maskShader.sMask, 1);

		drawGenericObjectVBO_Masked(fmCastle);

		// Terrain switches to the unmasked fog shader, which needs its own copy of the preset's
		// fog uniforms.
		fogShader2.use();

		GLES20.glUniform4f(fogShader2.fogColor_1, scenes[currentScene]
				.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
				scenes[currentScene].getFogColor1()[2],
				scenes[currentScene].getFogColor1()[3]);

		GLES20.glUniform4f(fogShader2.fogColor_2, scenes[currentScene]
				.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
				scenes[currentScene].getFogColor2()[2],
				scenes[currentScene].getFogColor2()[3]);

		GLES20.glUniform1f(fogShader2.fogDistance,
				scenes[currentScene].getFogDistance());

		GLES20.glUniform1f(fogShader2.fogStartDistance,
				scenes[currentScene].getFogStartDistance());

		GLES20.glUniform1f(fogShader2.ZFOG_OFFSET,
				scenes[currentScene].getZFOG_OFFSET());

		GLES20.glUniform1f(fogShader2.ZFOG_COEFFICIENT,
				scenes[currentScene].getZFOG_COEFFICIENT());

		// Terrain texture on unit 0, which fogShader2.sTexture samples.
		setTexture2D(0, mTerrainTextureID, fogShader2.sTexture);

		// draw terrain
		drawGenericObjectVBO_Fog2(fmTerrain);

		// === End Terrain

		// === Draw boats

		if (bDrawBoats) {
			// Boats and the gate reuse fogShader2 and the fog uniforms just set; only the bound
			// texture changes.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, wood2Texture);

			drawBoats((float) base, (float) slowRotation, false);
		}

		// === Gate

		if (bDrawGate) {
			// bDrawGate is set only after a gate texture has loaded in onDrawFrame.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmGates.textureID);
			drawGenericObjectVBO_Fog2(fmGates);
		}

		// pierShader draws either the bridge or the pier; a negative bridgeType skips both.
		if (bridgeType >= 0) {

			pierShader.use();

			GLES20.glUniform4f(pierShader.fogColor_1, scenes[currentScene]
					.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
					scenes[currentScene].getFogColor1()[2],
					scenes[currentScene].getFogColor1()[3]);

			GLES20.glUniform4f(pierShader.fogColor_2, scenes[currentScene]
					.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
					scenes[currentScene].getFogColor2()[2],
					scenes[currentScene].getFogColor2()[3]);

			GLES20.glUniform1f(pierShader.fogDistance,
					scenes[currentScene].getFogDistance());

			GLES20.glUniform1f(pierShader.fogStartDistance,
					scenes[currentScene].getFogStartDistance());

			GLES20.glUniform1f(pierShader.ZFOG_OFFSET,
					scenes[currentScene].getZFOG_OFFSET());

			GLES20.glUniform1f(pierShader.ZFOG_COEFFICIENT,
					scenes[currentScene].getZFOG_COEFFICIENT());

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			if (bridgeType == 0) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmBridge.textureID);
			} else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmPier.textureID);
			}
			GLES20.glUniform1i(pierShader.sTexture, 0);

			// fTime follows sin((slowRotation - 0.5) · 2π) over the 85000 ms cycle. For example,
			// slowRotation 0.25 gives -1 and 0.75 gives 1.
			GLES20.glUniform1f(pierShader.fTime,
					(float) Math.sin((slowRotation - 0.5) * 2 * 3.1415925f));

			if (bridgeType == 0) {
				drawPier(fmBridge);
			} else {
				drawPier(fmPier);
			}
		}

		// draw lanterns
		drawLanterns_Flicker((float) base, (float) slowRotation,
				(float) fastRotation, false, time);
		// Floating lanterns are drawn before flying ones. Flying lanterns set only the fog colors
		// and rely on the other lanternShader uniforms left by the floating pass.
		drawFlyingLanterns_Flicker((float) base, (float) slowRotation,
				(float) fastRotation, false, time);

		// draw clouds
		if (scenes[currentScene].getSkyType() == SkyType.Night) {

			// Night presets blend the sky texture with a scrolling cloud texture on unit 1 and a
			// stars coefficient of 3.
			cloudsShader.use();

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSphereTextureID);
			GLES20.glUniform1i(cloudsShader.msTextureHandle, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mCloudsTextureID);
			GLES20.glUniform1i(cloudsShader.sClouds, 1);

			GLES20.glUniform1f(cloudsShader.starsCoeff, 3.0f);
			cloudsPosition += (time - lastFrameTime) / CLOUDS_SPEED;
			if (cloudsPosition > 1f) {
				cloudsPosition = 0;
			}

			drawCloudsNight(fmSky, cloudsPosition);
		} else {

			// Day presets scroll the sky texture alone with cloudsDayShader.
			cloudsDayShader.use();

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSphereTextureID);
			GLES20.glUniform1i(cloudsDayShader.msTextureHandle, 0);

			cloudsPosition += (time - lastFrameTime) / CLOUDS_SPEED;

			if (cloudsPosition > 1f) {
				cloudsPosition = 0;
			}

			drawCloudsDay(fmSky, cloudsPosition);
		}

		// Second pass: the same scene from the mirrored camera is rendered into the reflection
		// framebuffer at 320×320 (ES3) or 256×256.
		mirroredCamera(mode, yaw, pitch, roll);
		// draw to fbo reflection
		GLES20.glViewport(0, 0, mWaterFBWidth, mWaterFBHeight);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,
				framebufferHandleWater);

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
				| GLES20.GL_DEPTH_BUFFER_BIT);

		// Culling stays on for the whole reflection pass, including the masked objects.
		GLES20.glEnable(GLES20.GL_CULL_FACE);

		GLES20.glCullFace(GLES20.GL_BACK);

		// === Terrain

		maskShader.use();

		// Draw texture

		GLES20.glUniform4f(maskShader.fogColor_1, scenes[currentScene]
				.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
				scenes[currentScene].getFogColor1()[2],
				scenes[currentScene].getFogColor1()[3]);

		GLES20.glUniform4f(maskShader.fogColor_2, scenes[currentScene]
				.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
				scenes[currentScene].getFogColor2()[2],
				scenes[currentScene].getFogColor2()[3]);

		GLES20.glUniform1f(maskShader.fogDistance,
				scenes[currentScene].getFogDistance());

		GLES20.glUniform1f(maskShader.fogStartDistance,
				scenes[currentScene].getFogStartDistance());

		GLES20.glUniform1f(maskShader.ZFOG_OFFSET,
				scenes[currentScene].getZFOG_OFFSET());

		GLES20.glUniform1f(maskShader.ZFOG_COEFFICIENT,
				scenes[currentScene].getZFOG_COEFFICIENT());

		// The reflection draws the fmTrees1 model instead of the edges and branches drawn in the
		// direct pass.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmTrees1.textureID);

		GLES20.glUniform1i(maskShader.sTexture, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmTrees1.lightMapID);

		GLES20.glUniform1i(maskShader.sMask, 1);

		drawGenericObjectVBO_Masked(fmTrees1);

		// draw castle reflection

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmCastle.textureID);

		GLES20.glUniform1i(maskShader.sTexture, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmCastle.lightMapID);

		GLES20.glUniform1i(maskShader.sMask, 1);

		drawGenericObjectVBO_Masked(fmCastle);

		// Terrain, boats, gate, walkway, lanterns and sky follow in the same order as the direct
		// pass.
		fogShader2.use();

		GLES20.glUniform4f(fogShader2.fogColor_1, scenes[currentScene]
				.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
				scenes[currentScene].getFogColor1()[2],
				scenes[currentScene].getFogColor1()[3]);

		GLES20.glUniform4f(fogShader2.fogColor_2, scenes[currentScene]
				.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
				scenes[currentScene].getFogColor2()[2],
				scenes[currentScene].getFogColor2()[3]);

		GLES20.glUniform1f(fogShader2.fogDistance,
				scenes[currentScene].getFogDistance());

		GLES20.glUniform1f(fogShader2.fogStartDistance,
				scenes[currentScene].getFogStartDistance());

		GLES20.glUniform1f(fogShader2.ZFOG_OFFSET,
				scenes[currentScene].getZFOG_OFFSET());

		GLES20.glUniform1f(fogShader2.ZFOG_COEFFICIENT,
				scenes[currentScene].getZFOG_COEFFICIENT());

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTerrainTextureID);

		GLES20.glUniform1i(fogShader2.sTexture, 0);

		// draw terrain
		drawGenericObjectVBO_Fog2(fmTerrain);

		// === End Terrain

		// === Draw boats

		if (bDrawBoats) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, wood2Texture);

			drawBoats((float) base, (float) slowRotation, true);
		}

		// === Gate

		if (bDrawGate) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmGates.textureID);
			drawGenericObjectVBO_Fog2(fmGates);
		}

		if (bridgeType >= 0) {

			pierShader.use();

			GLES20.glUniform4f(pierShader.fogColor_1, scenes[currentScene]
					.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
					scenes[currentScene].getFogColor1()[2],
					scenes[currentScene].getFogColor1()[3]);

			GLES20.glUniform4f(pierShader.fogColor_2, scenes[currentScene]
					.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
					scenes[currentScene].getFogColor2()[2],
					scenes[currentScene].getFogColor2()[3]);

			GLES20.glUniform1f(pierShader.fogDistance,
					scenes[currentScene].getFogDistance());

			GLES20.glUniform1f(pierShader.fogStartDistance,
					scenes[currentScene].getFogStartDistance());

			GLES20.glUniform1f(pierShader.ZFOG_OFFSET,
					scenes[currentScene].getZFOG_OFFSET());

			GLES20.glUniform1f(pierShader.ZFOG_COEFFICIENT,
					scenes[currentScene].getZFOG_COEFFICIENT());

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			if (bridgeType == 0) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmBridge.textureID);
			} else {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fmPier.textureID);
			}
			GLES20.glUniform1i(pierShader.sTexture, 0);

			GLES20.glUniform1f(pierShader.fTime,
					(float) Math.sin((slowRotation - 0.5) * 2 * 3.1415925f));

			if (bridgeType == 0) {
				drawPier(fmBridge);
			} else {
				drawPier(fmPier);
			}
		}

		// draw lanterns
		drawLanterns_Flicker((float) base, (float) slowRotation,
				(float) fastRotation, false, time);
		drawFlyingLanterns_Flicker((float) base, (float) slowRotation,
				(float) fastRotation, false, time);

		// draw clouds
		if (scenes[currentScene].getSkyType() == SkyType.Night) {

			cloudsShader.use();

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSphereTextureID);
			GLES20.glUniform1i(cloudsShader.msTextureHandle, 0);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mCloudsTextureID);
			GLES20.glUniform1i(cloudsShader.sClouds, 1);

			GLES20.glUniform1f(cloudsShader.starsCoeff, 3.0f);
			cloudsPosition += (time - lastFrameTime) / CLOUDS_SPEED;
			if (cloudsPosition > 1f) {
				cloudsPosition = 0;
			}

			drawCloudsNight(fmSky, cloudsPosition);
		} else {

			cloudsDayShader.use();

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSphereTextureID);
			GLES20.glUniform1i(cloudsDayShader.msTextureHandle, 0);

			cloudsPosition += (time - lastFrameTime) / CLOUDS_SPEED;

			if (cloudsPosition > 1f) {
				cloudsPosition = 0;
			}

			drawCloudsDay(fmSky, cloudsPosition);
		}

		// Draw rivers reflection

		setViewport(mode);
		// setViewport returns to the eye's target and projection (the screen or the eye
		// framebuffer), and positionCamera restores the normal view before the water is drawn.
		positionCamera(mode, yaw, pitch, roll);

		// draw river base

		waterShader2.use();

		// Third pass: the river surface samples the reflection just rendered and is drawn into the
		// real view.
		GLES20.glUniform4f(waterShader2.fogColor_1, scenes[currentScene]
				.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
				scenes[currentScene].getFogColor1()[2],
				scenes[currentScene].getFogColor1()[3]);

		GLES20.glUniform4f(waterShader2.fogColor_2, scenes[currentScene]
				.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
				scenes[currentScene].getFogColor2()[2],
				scenes[currentScene].getFogColor2()[3]);

		GLES20.glUniform1f(waterShader2.fogDistance,
				scenes[currentScene].getFogDistance());

		GLES20.glUniform1f(waterShader2.fogStartDistance,
				scenes[currentScene].getFogStartDistance());

		GLES20.glUniform1f(waterShader2.ZFOG_OFFSET,
				scenes[currentScene].getZFOG_OFFSET());

		GLES20.glUniform1f(waterShader2.ZFOG_COEFFICIENT,
				scenes[currentScene].getZFOG_COEFFICIENT());

		// The reflection texture goes on unit 0 and the normal map on unit 1. Water time is in
		// seconds since startTimeMillis.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWaterTextureID);

		// reflection
		GLES20.glUniform1i(waterShader2.mWater_reflection_sampler, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWaterNormalID);

		GLES20.glUniform1i(waterShader2.mWater_normal, 1);
		GLES20.glUniform1f(waterShader2.mWater_time,
				(time - startTimeMillis) / 1000.0f);
		// draw to screen

		drawRiverReflectionVBO2();

		// draw lens flare
		if (bLensFlare && !bVRMode) {
			// The lens flare is drawn only outside VR, on top of the finished view.
			positionCamera(mode, yaw, pitch, roll);
			drawLensFlare(yaw, pitch, roll);
		}
	}

	private Point3D pointFlame;

	/**
	 * Draws additive flare sprites along the line from the projected sun through the screen centre
	 * when the sun faces the camera and lies near the screen. Fading starts close to the edges.
	 */
	private void drawLensFlare(float yaw, float pitch, float roll) {

		// Same heading that positionCamera uses.
		float yawDiff = (angleYaw - roll) % 360f;

		viewportRect[0] = 0;
		viewportRect[1] = 0;
		viewportRect[2] = screenWidth;
		viewportRect[3] = screenHeight;

		Matrix.setIdentityM(mMMatrix, 0);
		// A rotation of 0 degrees gives the identity, so the sun is projected with the current
		// view matrix only.
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);

		// camera direction vector, to check whether the sun is in front
		tempCameraCoords[0] = (float) (Math.sin((yawDiff + 45)
				* 0.017453292f) * 1000);
		// Horizontal look direction from yawDiff + 45 degrees. For example, yawDiff 45 gives
		// (1000, 0, 0). Scene 0's sun (-1863, 4031, 1071) then gives a negative dot product, and
		// no flare is drawn.
		tempCameraCoords[1] = (float) (Math.cos((yawDiff + 45)
				* 0.017453292f) * 1000);
		tempCameraCoords[2] = 0f;

		if (Vector.dot(tempCameraCoords, scenes[currentScene].getSunLocation()) > 0) {

			// gluProject converts the sun's world position into window pixels within viewportRect.
			GLU.gluProject(scenes[currentScene].getSunLocation()[0], scenes[currentScene].getSunLocation()[1],
					scenes[currentScene].getSunLocation()[2], mMVPMatrix, 0,
					mProjMatrix, 0, viewportRect, 0,
					projectedSun, 0);

			float aspectRatio = (float) screenWidth / (float) screenHeight;
			float centerX = screenWidth / 2.0f;
			float centerY = screenHeight / 2.0f;
			float projX = projectedSun[0];
			float projY = projectedSun[1];

			// The allowed area extends past each edge by 10% of the shorter side, and fading
			// happens within 8%. For example, at 1080×1920 the offset is 108 and the fade distance
			// 86.4; a sun at projX = -50 is 58 from the left bound, giving alpha ≈ 0.67.
			float boundsOffset = Math.min(screenWidth, screenHeight) * 0.1f;
			float fadeDist = Math.min(screenWidth, screenHeight) * 0.08f;
			float leftBound = -boundsOffset;
			float rightBound = screenWidth + boundsOffset;
			float topBound = -boundsOffset;
			float bottomBound = screenHeight + boundsOffset;

			if (projX > leftBound && projX < rightBound && projY > topBound
					&& projY < bottomBound) {

				// calc fade

				float distLeft = Math.abs(leftBound - projX);
				float distRight = Math.abs(rightBound - projX);
				float distTop = Math.abs(topBound - projY);
				float distBottom = Math.abs(bottomBound - projY);

				float minDist = Math.min(Math.min(distLeft, distRight),
						Math.min(distTop, distBottom));

				float alpha = 1;
				if (minDist <= fadeDist) {
					alpha = minDist / fadeDist;
				}

				// Scene 0 draws its flares at 60% strength.
				if (currentScene == 0) {
					alpha = alpha * 0.6f;
				}

				// Depth testing and depth writes are off so flares sit over everything.
				// GL_SRC_COLOR with GL_ONE adds their color to the frame.
				GLES20.glDisable(GLES20.GL_DEPTH_TEST);
				GLES20.glDepthMask(false);
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_SRC_COLOR, GLES20.GL_ONE);

				shaderDummyColored.use();

				bindBuffers(fmFlare);

				GLES20.glEnableVertexAttribArray(shaderDummyColored.maPositionHandle);
				GLES20.glEnableVertexAttribArray(shaderDummyColored.maTextureHandle);
				GLES20.glVertexAttribPointer(
						shaderDummyColored.maPositionHandle, 3,
						GLES20.GL_FLOAT, false, 5 * 4, 0);
				GLES20.glVertexAttribPointer(
						shaderDummyColored.maTextureHandle, 2,
						GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

				// Element 0 is skipped in scene 0, so that scene shows seven flares.
				for (int i = 0; i < lensFlares.length; i++) {

					if (currentScene == 0 && i == 0) {
						continue;
					}

					float offset = lensFlares[i].getOffset();
					float scale = lensFlares[i].getSize();
					// In portrait orientation each flare is 1.5 times larger.
					if (aspectRatio < 1.0f) {
						scale = scale * 1.5f;
					}
					int texture = lensFlares[i].getTextureID();
					GLColor fcolor = lensFlares[i].getColor();

					// Moves the flare from the sun toward the centre by offset, then converts to
					// the range -1 to 1 around the centre. For example, with projX = 100, centerX
					// = 540 and offset 2.1: 100 + 440 · 2.1 = 1024, then (1024 - 540) / 540 ≈
					// 0.896.
					float shiftedX = projX + (centerX - projX) * offset;
					float shiftedY = projY + (centerY - projY) * offset;

					shiftedX = (shiftedX - centerX) / centerX;
					shiftedY = (shiftedY - centerY) / centerY;

					setTexture2D(0, texture, shaderDummyColored.msTextureHandle);

					// mVMatrix is overwritten with the identity here, so any later world draw
					// needs positionCamera first.
					Matrix.setIdentityM(mVMatrix, 0);
					GLU.gluUnProject(shiftedX, shiftedY, 1f, mVMatrix, 0,
							mOrthoMatrix, 0, viewportRect, 0, unprojectedPoint, 0);

					Matrix.setIdentityM(mTempOrthoMatrix, 0);
					Matrix.multiplyMM(mTempOrthoMatrix, 0, mOrthoMatrix, 0,
							mTempOrthoMatrix, 0);

					Matrix.translateM(mTempOrthoMatrix, 0, shiftedX, shiftedY, 0);
					// The Y scale is multiplied by aspectRatio on top of the orthographic matrix.
					Matrix.scaleM(mTempOrthoMatrix, 0, scale, scale
							* aspectRatio, 1);
					GLES20.glUniformMatrix4fv(
							shaderDummyColored.muMVPMatrixHandle, 1, false,
							mTempOrthoMatrix, 0);
					// The element color is multiplied by the edge fade, which dims additive
					// sprites toward black.
					GLES20.glUniform4f(shaderDummyColored.uBlendColor, fcolor.r
							* alpha, fcolor.g * alpha, fcolor.b * alpha, 1);

					GLES20.glDrawElements(GLES20.GL_TRIANGLES,
							fmFlare.numIndeces * 3, GLES20.GL_UNSIGNED_SHORT, 0);

					checkGlError("glDrawArrays");
				}

				// Restores depth testing, depth writes and culling, and turns blending off, for
				// the next draw.
				GLES20.glEnable(GLES20.GL_DEPTH_TEST);
				GLES20.glDisable(GLES20.GL_BLEND);
				GLES20.glEnable(GLES20.GL_CULL_FACE);
				GLES20.glDepthMask(true);
			}
		}
	}

	/**
	 * Draws a vignette mesh in orthographic space with 9 floats per vertex: position at float 0
	 * and the shading value at float 8.
	 */
	protected void drawVertexColorVignette(
			org.nortavo.livewallpapertulips.common.FullModel model) {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.getBufferCoordsID());

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
				model.getBufferIndecesID());

		GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRM_AO());

		GLES20.glVertexAttribPointer(shaderVertexVignette.getRm_Vertex(), 3,
				GLES20.GL_FLOAT, false, 9 * 4, 0);

		GLES20.glVertexAttribPointer(shaderVertexVignette.getRM_AO(), 1,
				GLES20.GL_FLOAT, false, 9 * 4, 8 * 4);

		GLES20.glUniformMatrix4fv(shaderVertexVignette.getView_proj_matrix(),
				1, false, mOrthoMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);

		checkGlError("glDrawElements");
	}

	/**
	 * Same as above for meshes with 8 floats per vertex, where the shading value sits at float 5.
	 */
	protected void drawVertexColorVignette2(
			org.nortavo.livewallpapertulips.common.FullModel model) {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.getBufferCoordsID());

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
				model.getBufferIndecesID());

		GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRm_Vertex());
		GLES20.glEnableVertexAttribArray(shaderVertexVignette.getRM_AO());

		GLES20.glVertexAttribPointer(shaderVertexVignette.getRm_Vertex(), 3,
				GLES20.GL_FLOAT, false, 8 * 4, 0);

		GLES20.glVertexAttribPointer(shaderVertexVignette.getRM_AO(), 1,
				GLES20.GL_FLOAT, false, 8 * 4, 5 * 4);

		GLES20.glUniformMatrix4fv(shaderVertexVignette.getView_proj_matrix(),
				1, false, mOrthoMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);

		checkGlError("glDrawElements");
	}

	/**
	 * Draws the fisheye mesh with 8 floats per vertex: position at 0–2, texture coordinates at 3–4
	 * and shading at 5. The mesh is drawn through the orthographic matrix, so the eye image is
	 * warped by the mesh's texture coordinates.
	 */
	protected void drawFisheyeVignette(
			org.nortavo.livewallpapertulips.common.FullModel model) {
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, model.getBufferCoordsID());

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,
				model.getBufferIndecesID());

		GLES20.glEnableVertexAttribArray(shaderVertexVignetteTextured
				.getRm_Vertex());

		GLES20.glEnableVertexAttribArray(shaderVertexVignetteTextured
				.getRm_TexCoord0());

		GLES20.glEnableVertexAttribArray(shaderVertexVignetteTextured.getRM_AO());

		GLES20.glVertexAttribPointer(shaderVertexVignetteTextured
				.getRm_Vertex(), 3, GLES20.GL_FLOAT, false, 8 * 4, 0);

		GLES20.glVertexAttribPointer(shaderVertexVignetteTextured
				.getRm_TexCoord0(), 2, GLES20.GL_FLOAT, false, 8 * 4, 3 * 4);

		GLES20.glVertexAttribPointer(shaderVertexVignetteTextured.getRM_AO(),
				1, GLES20.GL_FLOAT, false, 8 * 4, 5 * 4);

		GLES20.glUniformMatrix4fv(shaderVertexVignetteTextured
				.getView_proj_matrix(), 1, false, mOrthoMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.getNumIndeces() * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);

		checkGlError("glDrawElements");
	}

	/**
	 * Warps the eye framebuffer onto the current viewport. The eye must already be drawn into
	 * mVRFBO, and setViewport(mode, true) must have selected the screen half.
	 */
	protected void drawFisheye() {

		shaderVertexVignetteTextured.use();

		setTexture2D(0, mVRFBO.getTextureHandle(), shaderVertexVignetteTextured.getsTexture());

		drawFisheyeVignette(fmFisheye);
	}

	/**
	 * Draws the full-screen textured quad from the client-side mTriangleVerticesVignette, so
	 * buffers must be unbound first. It replaces mVMatrix and mMMatrix.
	 */
	@Override
	protected void drawVignette() {

		Matrix.setLookAtM(mVMatrix, 0, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 10f, 0.0f,
				1.0f, 0.0f);

		((Buffer) mTriangleVerticesVignette).position(0);
		// Each Buffer pointer is taken from the buffer's current position: 0 for the three
		// position floats, then 3 for the two texture floats. The stride of 20 bytes steps one
		// 5-float vertex at a time.
		GLES20.glVertexAttribPointer(dummyShader.maPositionHandle, 3,
				GLES20.GL_FLOAT, false, 5 * 4, mTriangleVerticesVignette);

		((Buffer) mTriangleVerticesVignette).position(3);
		GLES20.glEnableVertexAttribArray(dummyShader.maPositionHandle);

		GLES20.glVertexAttribPointer(dummyShader.maTextureHandle, 2,
				GLES20.GL_FLOAT, false, 5 * 4, mTriangleVerticesVignette);
		GLES20.glEnableVertexAttribArray(dummyShader.maTextureHandle);

		mMMatrix = new float[16];
		Matrix.setRotateM(mVMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mVMatrix, 0, 0.0f, 0.0f, 1.0f, 0.0f);

		// Calc mvp matrix
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mOrthoMatrix, 0, mVMatrix, 0);

		// Pass mvp matrix to the program
		GLES20.glUniformMatrix4fv(dummyShader.muMVPMatrixHandle, 1, false,
				mMVPMatrix, 0);

		// Draw quad strip
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkGlError("glDrawArrays");
	}

	/**
	 * Binds the river model and uploads two matrices: the usual projection × view, and one built
	 * with mProjMatrixInverted that the water shader receives as its reflection projection.
	 */
	protected void drawRiverReflectionVBO() {
		bindBuffers(fmRiver);

		GLES20.glEnableVertexAttribArray(waterShader.mWater_vertex);
		GLES20.glVertexAttribPointer(waterShader.mWater_vertex, 3,
				GLES20.GL_FLOAT, false, 5 * 4, 0);
		GLES20.glVertexAttribPointer(waterShader.mWater_aTextureCoord, 2,
				GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

		// o2v_projection
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
		GLES20.glUniformMatrix4fv(waterShader.mWater_o2v_projection, 1, false,
				mMVPMatrix, 0);

		// o2v_projection_reflection
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

		Matrix.multiplyMM(mMVPInverted, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPInverted, 0, mProjMatrixInverted, 0, mMVPInverted,
				0);
		GLES20.glUniformMatrix4fv(waterShader.mWater_o2v_projection_reflection,
				1, false, mMVPInverted, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, fmRiver.numIndeces * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * As above for waterShader2, which also receives the preset's fog matrix as view_matrix. Both
	 * matrix uniforms are taken from the camera state set just before the call.
	 */
	protected void drawRiverReflectionVBO2() {
		bindBuffers(fmRiver);

		GLES20.glEnableVertexAttribArray(waterShader2.mWater_vertex);
		GLES20.glVertexAttribPointer(waterShader2.mWater_vertex, 3,
				GLES20.GL_FLOAT, false, 5 * 4, 0);
		GLES20.glVertexAttribPointer(waterShader2.mWater_aTextureCoord, 2,
				GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

		GLES20.glUniformMatrix4fv(waterShader2.view_matrix, 1, false,
				scenes[currentScene].getFogMatrix(), 0);

		// o2v_projection
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);
		GLES20.glUniformMatrix4fv(waterShader2.mWater_o2v_projection, 1, false,
				mMVPMatrix, 0);

		// o2v_projection_reflection
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

		Matrix.multiplyMM(mMVPInverted, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPInverted, 0, mProjMatrixInverted, 0, mMVPInverted,
				0);
		GLES20.glUniformMatrix4fv(
				waterShader2.mWater_o2v_projection_reflection, 1, false,
				mMVPInverted, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, fmRiver.numIndeces * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * Draws the sky dome shifted 100 units down along Z, with fOffset scrolling the clouds.
	 */
	protected void drawCloudsNight(FullModel model, float fOffset) {

		bindBuffers(model);

		GLES20.glEnableVertexAttribArray(cloudsShader.maPositionHandle);
		GLES20.glEnableVertexAttribArray(cloudsShader.maTextureHandle);
		GLES20.glVertexAttribPointer(cloudsShader.maPositionHandle, 3,
				GLES20.GL_FLOAT, false, 5 * 4, 0);
		GLES20.glVertexAttribPointer(cloudsShader.maTextureHandle, 2,
				GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

		// The dome is lowered by 100 units relative to the other models, which sit at the world
		// origin.
		Matrix.translateM(mMMatrix, 0, 0f, 0f, -100f);

		// Calc mvp matrix
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

		GLES20.glUniform1f(cloudsShader.fOffset, fOffset);

		// Pass mvp matrix to the program
		GLES20.glUniformMatrix4fv(cloudsShader.muMVPMatrixHandle, 1, false,
				mMVPMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.numIndeces * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	protected void drawCloudsDay(FullModel model, float fOffset) {

		bindBuffers(model);

		GLES20.glEnableVertexAttribArray(cloudsDayShader.maPositionHandle);
		GLES20.glEnableVertexAttribArray(cloudsDayShader.maTextureHandle);
		GLES20.glVertexAttribPointer(cloudsDayShader.maPositionHandle, 3,
				GLES20.GL_FLOAT, false, 5 * 4, 0);
		GLES20.glVertexAttribPointer(cloudsDayShader.maTextureHandle, 2,
				GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

		Matrix.translateM(mMMatrix, 0, 0f, 0f, -100f);

		// Calc mvp matrix
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

		GLES20.glUniform1f(cloudsDayShader.fOffset, fOffset);

		// Pass mvp matrix to the program
		GLES20.glUniformMatrix4fv(cloudsDayShader.muMVPMatrixHandle, 1, false,
				mMVPMatrix, 0);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.numIndeces * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * Draws a static model at the world origin: setRotateM with angle 0 yields the identity, and
	 * rotateMatrix is also given 0. The MVP is therefore projection × view, and the fog shader's
	 * view_matrix is the preset's fixed fog matrix rather than the camera.
	 */
	protected void drawGenericObjectVBO_Fog2(FullModel fullModel) {

		bindBuffers(fullModel);

		// Set the view_matrix
		GLES20.glUniformMatrix4fv(fogShader2.view_matrix, 1, false,
				scenes[currentScene].getFogMatrix(), 0);

		GLES20.glEnableVertexAttribArray(fogShader2.aPosition);
		GLES20.glEnableVertexAttribArray(fogShader2.aTextureCoord);
		GLES20.glVertexAttribPointer(fogShader2.aPosition, 3, GLES20.GL_FLOAT,
				false, 5 * 4, 0);
		GLES20.glVertexAttribPointer(fogShader2.aTextureCoord, 2,
				GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

		// Orient model into its place in the world
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

		// Calc mvp matrix
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

		// Pass mvp matrix to the program
		GLES20.glUniformMatrix4fv(fogShader2.uMVPMatrix, 1, false, mMVPMatrix,
				0);

		// Draw model from previously filled array.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, fullModel.numIndeces * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * Same as drawGenericObjectVBO_Fog2 for the masked shader. The caller binds the texture and
	 * mask units first.
	 */
	protected void drawGenericObjectVBO_Masked(FullModel fullModel) {

		bindBuffers(fullModel);

		// Set the view_matrix
		GLES20.glUniformMatrix4fv(maskShader.view_matrix, 1, false,
				scenes[currentScene].getFogMatrix(), 0);

		GLES20.glEnableVertexAttribArray(maskShader.aPosition);
		GLES20.glEnableVertexAttribArray(maskShader.aTextureCoord);
		GLES20.glVertexAttribPointer(maskShader.aPosition, 3, GLES20.GL_FLOAT,
				false, 5 * 4, 0);
		GLES20.glVertexAttribPointer(maskShader.aTextureCoord, 2,
				GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

		// Orient model into its place in the world
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

		// Calc mvp matrix
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

		// Pass mvp matrix to the program
		GLES20.glUniformMatrix4fv(maskShader.uMVPMatrix, 1, false, mMVPMatrix,
				0);

		// Draw model from previously filled array.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, fullModel.numIndeces * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * Older floating-lantern draw with fogShader2 only. Each lantern moves toward END_Y by speed ·
	 * dt / 300 units and respawns at START_Y with a newly randomized type. Speed 1 covers the
	 * 3100-unit span in about 930,000 ms if called once per frame.
	 */
	protected void drawLanterns_Fog2(float fOffset, float fTime, Boolean center,
			long time) {

		for (int i = 0; i < lanternsXOffsets.length; i++) {

			lanternsYOffsets[i] -= (lanternsSpeed[i] * (time - lastFrameTime) / 300.0f);

			if (lanternsYOffsets[i] < END_Y) {
				lanternsYOffsets[i] = START_Y;

				Random rr = new Random();

				LanternContainer lt = lanternTypes[rr
						.nextInt(lanternTypes.length)];

				lt.randomize();

				lanternsParams[i].setLantern(lt.getLantern());
				lanternsParams[i].setLanternTexture(lt.getLanternTexture());
				lanternsParams[i].setPlank(lt.getPlank());
				lanternsParams[i].setPlankTexture(lt.getPlankTexture());
				lanternsParams[i].setCullFace(lt.isCullFace());
			}

			// Transform order per lantern: translate to its slot, scale to 0.25, sway ±4 degrees
			// about Y and X with its own phase, then spin by 360 · fTime degrees about Z in its
			// direction.
			Matrix.setIdentityM(mMMatrix, 0);
			Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
			Matrix.translateM(mMMatrix, 0, lanternsXOffsets[i],
					lanternsYOffsets[i], 0f);

			Matrix.scaleM(mMMatrix, 0, 0.25f, 0.25f, 0.25f);

			rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

			float xrot = lanternsRotationDifferences[i];

			float swayPhase = (fOffset - 0.5f) * 2 * 3.1415926f;

			// sway angles
			float xrot1 = (float) Math.sin(xrot + swayPhase);
			float zrot1 = (float) Math.cos(lanternsRotationDifferences[i]
					+ swayPhase);

			rotateMatrix(mMMatrix, 0, lanternsRotationDirection[i] * 4
					* xrot1, 0f, 1.0f, 0f);
			rotateMatrix(mMMatrix, 0, lanternsRotationDirection[i] * 4
					* zrot1, 1f, 0.0f, 0f);
			rotateMatrix(mMMatrix, 0, lanternsRotationDirection[i]
					* (360 * fTime), 0f, 0.0f, 1f);

			// Calc mvp matrix
			Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

			if (lanternsParams[i].isCullFace()) {
				GLES20.glEnable(GLES20.GL_CULL_FACE);
				GLES20.glCullFace(GLES20.GL_BACK);
			} else {
				GLES20.glDisable(GLES20.GL_CULL_FACE);
			}

			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
					lanternsParams[i].getLanternTexture());

			bindBuffers(lanternsParams[i].getLantern());

			// Set the view_matrix
			GLES20.glUniformMatrix4fv(fogShader2.view_matrix, 1, false,
					scenes[currentScene].getFogMatrix(), 0);

			GLES20.glEnableVertexAttribArray(fogShader2.aPosition);
			GLES20.glEnableVertexAttribArray(fogShader2.aTextureCoord);
			GLES20.glVertexAttribPointer(fogShader2.aPosition, 3,
					GLES20.GL_FLOAT, false, 5 * 4, 0);
			GLES20.glVertexAttribPointer(fogShader2.aTextureCoord, 2,
					GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

			// Pass mvp matrix to the program
			GLES20.glUniformMatrix4fv(fogShader2.uMVPMatrix, 1, false,
					mMVPMatrix, 0);

			// Draw model from previously filled array.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, lanternsParams[i]
					.getLantern().numIndeces * 3, GLES20.GL_UNSIGNED_SHORT, 0);
			checkGlError("glDrawElements");

			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);

			// draw plank
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
					lanternsParams[i].getPlankTexture());

			bindBuffers(lanternsParams[i].getPlank());

			// Set the view_matrix
			GLES20.glUniformMatrix4fv(fogShader2.view_matrix, 1, false,
					scenes[currentScene].getFogMatrix(), 0);

			GLES20.glEnableVertexAttribArray(fogShader2.aPosition);
			GLES20.glEnableVertexAttribArray(fogShader2.aTextureCoord);
			GLES20.glVertexAttribPointer(fogShader2.aPosition, 3,
					GLES20.GL_FLOAT, false, 5 * 4, 0);
			GLES20
					.glVertexAttribPointer(fogShader2.aTextureCoord, 2,
							GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

			// Pass mvp matrix to the program
			GLES20.glUniformMatrix4fv(fogShader2.uMVPMatrix, 1, false,
					mMVPMatrix, 0);

			// Draw model from previously filled array.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, lanternsParams[i]
					.getPlank().numIndeces * 3, GLES20.GL_UNSIGNED_SHORT, 0);
			checkGlError("glDrawElements");

		}

	}

	/**
	 * Advances and draws the floating lanterns. Each lantern body uses lanternShader with a light
	 * map on unit 1 and a flicker value, and its plank uses fogShader2. Both programs are switched
	 * per lantern, so their uniforms are set again every iteration.
	 */
	protected void drawLanterns_Flicker(float fOffset, float fTime,
			float flickerFreq, Boolean center, long time) {
		for (int i = 0; i < lanternsXOffsets.length; i++) {
			// Positions advance even for lanterns that lanternsDivider hides, so they stay in
			// place along the river when the divider changes.
			lanternsYOffsets[i] -= (lanternsSpeed[i] * (time - lastFrameTime) / 300.0f);

			// A lantern past END_Y returns to START_Y with a newly chosen type, light map
			// included, so the river keeps changing.
			if (lanternsYOffsets[i] < END_Y) {
				lanternsYOffsets[i] = START_Y;

				Random rr = new Random();

				LanternContainer lt = lanternTypes[rr
						.nextInt(lanternTypes.length)];

				lt.randomize();

				lanternsParams[i].setLantern(lt.getLantern());
				lanternsParams[i].setLanternTexture(lt.getLanternTexture());
				lanternsParams[i].setPlank(lt.getPlank());
				lanternsParams[i].setPlankTexture(lt.getPlankTexture());
				lanternsParams[i].setCullFace(lt.isCullFace());
				lanternsParams[i].setLanternLM(lt.getLanternLM());
			}
			Matrix.setIdentityM(mMMatrix, 0);
			Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
			Matrix.translateM(mMMatrix, 0, lanternsXOffsets[i],
					lanternsYOffsets[i], 0f);

			Matrix.scaleM(mMMatrix, 0, 0.25f, 0.25f, 0.25f);

			rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

			float xrot = lanternsRotationDifferences[i];

			float swayPhase = (fOffset - 0.5f) * 2 * 3.1415926f;

			// sway angles
			float xrot1 = (float) Math.sin(xrot + swayPhase);
			float zrot1 = (float) Math.cos(lanternsRotationDifferences[i]
					+ swayPhase);

			// Sway is ±3 degrees here, against ±4 in drawLanterns_Fog2.
			rotateMatrix(mMMatrix, 0, lanternsRotationDirection[i] * 3
					* xrot1, 0f, 1.0f, 0f);
			rotateMatrix(mMMatrix, 0, lanternsRotationDirection[i] * 3
					* zrot1, 1f, 0.0f, 0f);
			rotateMatrix(mMMatrix, 0, lanternsRotationDirection[i]
					* (360 * fTime), 0f, 0.0f, 1f);

			// Calc mvp matrix
			Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

			// Culling follows the lantern type's flag and is turned back on before the plank,
			// which is always drawn with back faces culled.
			if (lanternsParams[i].isCullFace()) {
				GLES20.glEnable(GLES20.GL_CULL_FACE);
				GLES20.glCullFace(GLES20.GL_BACK);
			} else {
				GLES20.glDisable(GLES20.GL_CULL_FACE);
			}

			lanternShader.use();

			GLES20.glUniform4f(lanternShader.fogColor_1, scenes[currentScene]
					.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
					scenes[currentScene].getFogColor1()[2],
					scenes[currentScene].getFogColor1()[3]);

			GLES20.glUniform4f(lanternShader.fogColor_2, scenes[currentScene]
					.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
					scenes[currentScene].getFogColor2()[2],
					scenes[currentScene].getFogColor2()[3]);

			GLES20.glUniform1f(lanternShader.fogDistance,
					scenes[currentScene].getFogDistance());

			GLES20.glUniform1f(lanternShader.fogStartDistance,
					scenes[currentScene].getFogStartDistance());

			GLES20.glUniform1f(lanternShader.ZFOG_OFFSET,
					scenes[currentScene].getZFOG_OFFSET());

			GLES20.glUniform1f(lanternShader.ZFOG_COEFFICIENT,
					scenes[currentScene].getZFOG_COEFFICIENT());

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
					lanternsParams[i].getLanternTexture());

			GLES20.glUniform1i(lanternShader.sTexture, 0);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
					lanternsParams[i].getLanternLM());

			GLES20.glUniform1i(lanternShader.sSpecular, 1);

			// The flicker value in [0, 0.4] goes to the shader as fTime.
			GLES20.glUniform1f(lanternShader.fTime, flickerFreq);

			bindBuffers(lanternsParams[i].getLantern());

			// Set the view_matrix
			GLES20.glUniformMatrix4fv(lanternShader.view_matrix, 1, false,
					scenes[currentScene].getFogMatrix(), 0);

			GLES20.glEnableVertexAttribArray(lanternShader.aPosition);
			GLES20.glEnableVertexAttribArray(lanternShader.aTextureCoord);
			GLES20.glVertexAttribPointer(lanternShader.aPosition, 3,
					GLES20.GL_FLOAT, false, 5 * 4, 0);
			GLES20.glVertexAttribPointer(lanternShader.aTextureCoord, 2,
					GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

			// Pass mvp matrix to the program
			GLES20.glUniformMatrix4fv(lanternShader.uMVPMatrix, 1, false,
					mMVPMatrix, 0);

			// Only every lanternsDivider-th lantern is drawn; the plank check below uses the same
			// rule, so the two are always shown or hidden together.
			if (lanternsDivider > 0 && i % lanternsDivider == 0) {

				// Draw model from previously filled array.
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, lanternsParams[i]
						.getLantern().numIndeces * 3, GLES20.GL_UNSIGNED_SHORT, 0);

			}

			checkGlError("glDrawElements");

			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);

			// draw plank
			fogShader2.use();

			GLES20.glUniform4f(fogShader2.fogColor_1, scenes[currentScene]
					.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
					scenes[currentScene].getFogColor1()[2],
					scenes[currentScene].getFogColor1()[3]);

			GLES20.glUniform4f(fogShader2.fogColor_2, scenes[currentScene]
					.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
					scenes[currentScene].getFogColor2()[2],
					scenes[currentScene].getFogColor2()[3]);

			GLES20.glUniform1f(fogShader2.fogDistance,
					scenes[currentScene].getFogDistance());

			GLES20.glUniform1f(fogShader2.fogStartDistance,
					scenes[currentScene].getFogStartDistance());

			GLES20.glUniform1f(fogShader2.ZFOG_OFFSET,
					scenes[currentScene].getZFOG_OFFSET());

			GLES20.glUniform1f(fogShader2.ZFOG_COEFFICIENT,
					scenes[currentScene].getZFOG_COEFFICIENT());

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
					lanternsParams[i].getPlankTexture());
			GLES20.glUniform1i(fogShader2.sTexture, 0);

			bindBuffers(lanternsParams[i].getPlank());

			// Set the view_matrix
			GLES20.glUniformMatrix4fv(fogShader2.view_matrix, 1, false,
					scenes[currentScene].getFogMatrix(), 0);

			GLES20.glEnableVertexAttribArray(fogShader2.aPosition);
			GLES20.glEnableVertexAttribArray(fogShader2.aTextureCoord);
			GLES20.glVertexAttribPointer(fogShader2.aPosition, 3,
					GLES20.GL_FLOAT, false, 5 * 4, 0);
			GLES20
					.glVertexAttribPointer(fogShader2.aTextureCoord, 2,
							GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

			// Pass mvp matrix to the program
			GLES20.glUniformMatrix4fv(fogShader2.uMVPMatrix, 1, false,
					mMVPMatrix, 0);

			if (lanternsDivider > 0 && i % lanternsDivider == 0) {

				// Draw model from previously filled array.
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, lanternsParams[i]
						.getPlank().numIndeces * 3, GLES20.GL_UNSIGNED_SHORT, 0);
			}

			checkGlError("glDrawElements");

		}

	}

	/**
	 * Advances and draws the flying lanterns. X grows by speed · dt / 75, Y by dt · Y speed, and Z
	 * rises by dt · buoyancy. For example, speed 1 over 16 ms moves about 0.21 units, so the
	 * 2150-unit span takes roughly 161,000 ms at one call per frame.
	 */
	protected void drawFlyingLanterns_Flicker(float fOffset, float fTime,
			float flickerFreq, Boolean center, long time) {
		for (int i = 0; i < flyingXOffsets.length; i++) {

			flyingXOffsets[i] += (flyingSpeed[i] * (time - lastFrameTime) / 75.0f);

			flyingYOffsets[i] += (time - lastFrameTime) * flyingYSpeed[i];
			flyingZOffsets[i] += (time - lastFrameTime) * flyingBuoyancy[i];

			// Past END_X a lantern returns to START_X with its start Y and camera height, and gets
			// a new type and light map.
			if (flyingXOffsets[i] > END_X) {
				flyingXOffsets[i] = START_X;
				flyingZOffsets[i] = START_Z;

				flyingYOffsets[i] = flyingYStart[i];

				Random rr = new Random();

				LanternContainer lt = flyingTypes[rr
						.nextInt(flyingTypes.length)];

				lt.randomize();

				flyingParams[i].setLantern(lt.getLantern());
				flyingParams[i].setLanternTexture(lt.getLanternTexture());

				flyingParams[i].setLanternLM(lt.getLanternLM());

				flyingParams[i].setCullFace(lt.isCullFace());

			}

			Matrix.setIdentityM(mMMatrix, 0);
			Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
			Matrix.translateM(mMMatrix, 0, flyingXOffsets[i],
					flyingYOffsets[i], flyingZOffsets[i]);

			Matrix.scaleM(mMMatrix, 0, 0.25f, 0.25f, 0.25f);

			rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

			float xrot = flyingRotationDifferences[i];

			float swayPhase = (fOffset - 0.5f) * 2 * 3.1415926f;

			// sway angles
			float xrot1 = (float) Math.sin(xrot + swayPhase);
			float zrot1 = (float) Math.cos(flyingRotationDifferences[i]
					+ swayPhase);

			// Flying lanterns sway ±5 degrees.
			rotateMatrix(mMMatrix, 0, flyingRotationDirection[i] * 5 * xrot1,
					0f, 1.0f, 0f);
			rotateMatrix(mMMatrix, 0, flyingRotationDirection[i] * 5 * zrot1,
					1f, 0.0f, 0f);
			rotateMatrix(mMMatrix, 0, flyingRotationDirection[i]
					* (360 * fTime), 0f, 0.0f, 1f);

			// Calc mvp matrix
			Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

			if (flyingParams[i].isCullFace()) {
				GLES20.glEnable(GLES20.GL_CULL_FACE);
				GLES20.glCullFace(GLES20.GL_BACK);
			} else {
				GLES20.glDisable(GLES20.GL_CULL_FACE);
			}

			lanternShader.use();

			// Only the fog colors are set here. The fog distances and Z-fog terms keep the values
			// drawLanterns_Flicker last gave lanternShader, since uniform values stay with the
			// program.
			GLES20.glUniform4f(lanternShader.fogColor_1, scenes[currentScene]
					.getFogColor1()[0], scenes[currentScene].getFogColor1()[1],
					scenes[currentScene].getFogColor1()[2],
					scenes[currentScene].getFogColor1()[3]);

			GLES20.glUniform4f(lanternShader.fogColor_2, scenes[currentScene]
					.getFogColor2()[0], scenes[currentScene].getFogColor2()[1],
					scenes[currentScene].getFogColor2()[2],
					scenes[currentScene].getFogColor2()[3]);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
					flyingParams[i].getLanternTexture());

			GLES20.glUniform1i(lanternShader.sTexture, 0);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
					flyingParams[i].getLanternLM());

			GLES20.glUniform1i(lanternShader.sSpecular, 1);

			// Adding 0.5 keeps flying flicker values in [0.5, 0.9], apart from the floating
			// lanterns' [0, 0.4].
			GLES20.glUniform1f(lanternShader.fTime, flickerFreq + 0.5f);

			bindBuffers(flyingParams[i].getLantern());

			// Set the view_matrix
			GLES20.glUniformMatrix4fv(lanternShader.view_matrix, 1, false,
					scenes[currentScene].getFogMatrix(), 0);

			GLES20.glEnableVertexAttribArray(lanternShader.aPosition);
			GLES20.glEnableVertexAttribArray(lanternShader.aTextureCoord);
			GLES20.glVertexAttribPointer(lanternShader.aPosition, 3,
					GLES20.GL_FLOAT, false, 5 * 4, 0);
			GLES20.glVertexAttribPointer(lanternShader.aTextureCoord, 2,
					GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

			// Pass mvp matrix to the program
			GLES20.glUniformMatrix4fv(lanternShader.uMVPMatrix, 1, false,
					mMVPMatrix, 0);

			if (flyingDivider > 0 && i % flyingDivider == 0) {

				// Draw model from previously filled array.
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, flyingParams[i]
						.getLantern().numIndeces * 3, GLES20.GL_UNSIGNED_SHORT, 0);
			}
			checkGlError("glDrawElements");

			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);

		}

	}

	/**
	 * Draws the bridge or pier at the world origin. The caller sets pierShader's fog uniforms,
	 * texture and fTime first.
	 */
	protected void drawPier(FullModel model) {
		bindBuffers(model);

		// Set the view_matrix
		GLES20.glUniformMatrix4fv(pierShader.view_matrix, 1, false,
				scenes[currentScene].getFogMatrix(), 0);

		GLES20.glEnableVertexAttribArray(pierShader.aPosition);
		GLES20.glEnableVertexAttribArray(pierShader.aTextureCoord);
		GLES20.glVertexAttribPointer(pierShader.aPosition, 3, GLES20.GL_FLOAT,
				false, 5 * 4, 0);
		GLES20.glVertexAttribPointer(pierShader.aTextureCoord, 2,
				GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

		// Orient model into its place in the world
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

		// Calc mvp matrix
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

		// Pass mvp matrix to the program
		GLES20.glUniformMatrix4fv(pierShader.uMVPMatrix, 1, false, mMVPMatrix,
				0);

		// Draw model from previously filled array.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.numIndeces * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * Static-model draw for fogShaderAT2, the same as drawGenericObjectVBO_Fog2.
	 */
	protected void drawGenericObjectVBO_FogAT2(FullModel model) {

		bindBuffers(model);

		// Set the view_matrix
		GLES20.glUniformMatrix4fv(fogShaderAT2.view_matrix, 1, false,
				scenes[currentScene].getFogMatrix(), 0);

		GLES20.glEnableVertexAttribArray(fogShaderAT2.aPosition);
		GLES20.glEnableVertexAttribArray(fogShaderAT2.aTextureCoord);
		GLES20.glVertexAttribPointer(fogShaderAT2.aPosition, 3,
				GLES20.GL_FLOAT, false, 5 * 4, 0);
		GLES20.glVertexAttribPointer(fogShaderAT2.aTextureCoord, 2,
				GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

		// Orient model into its place in the world
		Matrix.setIdentityM(mMMatrix, 0);
		Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
		rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

		// Calc mvp matrix
		Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
		Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

		// Pass mvp matrix to the program
		GLES20.glUniformMatrix4fv(fogShaderAT2.uMVPMatrix, 1, false,
				mMVPMatrix, 0);

		// Draw model from previously filled array.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, model.numIndeces * 3,
				GLES20.GL_UNSIGNED_SHORT, 0);
		checkGlError("glDrawElements");
	}

	/**
	 * Both boats share fmBoat, so the buffers, fog matrix and attribute pointers are set once.
	 * Only the MVP changes per boat.
	 */
	protected void drawBoats(float fOffset, float fTime, Boolean center) {

		bindBuffers(fmBoat);

		// Set the view_matrix
		GLES20.glUniformMatrix4fv(fogShader2.view_matrix, 1, false,
				scenes[currentScene].getFogMatrix(), 0);

		GLES20.glEnableVertexAttribArray(fogShader2.aPosition);
		GLES20.glEnableVertexAttribArray(fogShader2.aTextureCoord);
		GLES20.glVertexAttribPointer(fogShader2.aPosition, 3, GLES20.GL_FLOAT,
				false, 5 * 4, 0);
		GLES20.glVertexAttribPointer(fogShader2.aTextureCoord, 2,
				GLES20.GL_FLOAT, false, 5 * 4, 3 * 4);

		for (int i = 0; i < boatsXOffsets.length; i++) {

			Matrix.setIdentityM(mMMatrix, 0);
			Matrix.setRotateM(mMMatrix, 0, 0.0f, 1.0f, 0.0f, 0.0f);
			Matrix.translateM(mMMatrix, 0, boatsXOffsets[i],
					boatsYOffsets[i], 0f);

			Matrix.scaleM(mMMatrix, 0, boatsScales[i], boatsScales[i],
					boatsScales[i]);

			rotateMatrix(mMMatrix, 0, 0f, 0.0f, 1.0f, 0.0f);

			float xrot = boatsRotationDifferences[i];

			float swayPhase = (fOffset - 0.5f) * 2 * 3.1415926f;

			// sway angles
			float xrot1 = (float) Math.sin(xrot + swayPhase);
			float zrot1 = (float) Math.cos(boatsRotationDifferences[i] + swayPhase);

			// Each boat sways ±3 degrees about Y and X with the base cycle, and its heading about
			// Z stays fixed from boatsRotations.
			rotateMatrix(mMMatrix, 0, 3 * xrot1, 0f, 1.0f, 0f);
			rotateMatrix(mMMatrix, 0, 3 * zrot1, 1f, 0.0f, 0f);
			rotateMatrix(mMMatrix, 0, boatsRotations[i], 0f, 0.0f, 1f);

			// Calc mvp matrix
			Matrix.multiplyMM(mMVPMatrix, 0, mVMatrix, 0, mMMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix, 0, mProjMatrix, 0, mMVPMatrix, 0);

			// Pass mvp matrix to the program
			GLES20.glUniformMatrix4fv(fogShader2.uMVPMatrix, 1, false,
					mMVPMatrix, 0);

			// Draw model from previously filled array.
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, fmBoat.numIndeces * 3,
					GLES20.GL_UNSIGNED_SHORT, 0);
			checkGlError("glDrawElements");

		}

	}

	/**
	 * Builds mVMatrix for the normal view. The eye starts at eyeX/eyeY/eyeZ looking toward +Y with
	 * Z up, and is shifted per eye. Rotations follow: 90 - yaw about X, -pitch about Y and
	 * angleYaw - roll about Z. For example, yaw 90 gives no X tilt, and yaw 120 tilts by -30
	 * degrees.
	 */
	protected void positionCamera(ViewportMode mode, float yaw, float pitch,
			float roll) {

		float yawDiff = (angleYaw - roll) % 360f;

		Matrix.setLookAtM(mVMatrix, 0,
				// eye
				eyeX, eyeY, eyeZ,
				// center
				0.0f, 1.0f, 0.0f,
				// up
				0f, 0f, 1.0f);

		if (mode == ViewportMode.Left) {
			Matrix.translateM(mVMatrix, 0, EYES_DISTANCE, 0f, 0f);
		}

		if (mode == ViewportMode.Right) {
			Matrix.translateM(mVMatrix, 0, -EYES_DISTANCE, 0f, 0f);
		}

		rotateMatrix(mVMatrix, 0, 90.0f - yaw, 1f, 0f, 0f);

		rotateMatrix(mVMatrix, 0, -pitch, 0f, 1f, 0f);
		rotateMatrix(mVMatrix, 0, yawDiff, 0f, 0f, 1f);
		// The camera sits HEIGHT_ABOVE_WATER above the water plane.
		Matrix.translateM(mVMatrix, 0, 0f, 0f, -HEIGHT_ABOVE_WATER);

	}

	// camera mirrored below the water plane, used for the reflection
	protected void mirroredCamera(ViewportMode mode, float yaw, float pitch,
			float roll) {

		// Mirrors positionCamera with the X and Y rotations negated and the height offset
		// reversed, so the reflection pass sees the scene from below the water plane with the same
		// heading.
		float yawDiff = (angleYaw - roll) % 360f;

		Matrix.setLookAtM(mVMatrix, 0,
				// eye
				eyeX, eyeY, eyeZ,
				// center
				0.0f, 1.0f, 0.0f,
				// up
				0f, 0f, 1.0f);

		if (mode == ViewportMode.Left) {
			Matrix.translateM(mVMatrix, 0, EYES_DISTANCE, 0f, 0f);
		}

		if (mode == ViewportMode.Right) {
			Matrix.translateM(mVMatrix, 0, -EYES_DISTANCE, 0f, 0f);
		}

		rotateMatrix(mVMatrix, 0, yaw - 90f, 1f, 0f, 0f);
		rotateMatrix(mVMatrix, 0, pitch, 0f, 1f, 0f);
		rotateMatrix(mVMatrix, 0, yawDiff, 0f, 0f, 1f);

		// This places the camera on the other side of the water plane from the normal view.
		Matrix.translateM(mVMatrix, 0, 0f, 0f, HEIGHT_ABOVE_WATER);

	}

	/**
	 * Records the surface size, restarts the fps and water time base, starts the selected head
	 * tracker and the magnet sensor when gyro is on, and sizes the eye framebuffer for fisheye VR.
	 */
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {

		super.onSurfaceChanged(unused, width, height);

		startTimeMillis = System.currentTimeMillis();
		framesCount = 0;

		initFOV(width, height);

		GLES20.glClearColor(0.0f, 1.0f, 0.0f, 1.0f);

		this.screenWidth = width;
		this.screenHeight = height;

		// Movement deltas start from this moment, so nothing jumps by the time spent before the
		// surface existed.
		lastFrameTime = System.currentTimeMillis();

		if (bGyro) {
			if (headtrackingMode == HeadtrackingMode.Google) {
				headTracker.startTracking();
			} else {
				sensorsHelper.start();
			}
			magnetSensor.start();
		}

		// The eye framebuffer is half the screen scaled by fisheyeQuality; for example, 1920×1080
		// at 0.5 gives 480×540. clearCache runs first.
		if (bVRMode && isES3() && bVRFisheyeMode) {

			clearCache();

			int fbWidth = (screenWidth / 2);
			int fbHeight = screenHeight;

			if (fisheyeQuality == 0) {
				fisheyeQuality = 1f;
			}

			fbWidth = (int) (fbWidth * fisheyeQuality);
			fbHeight = (int) (fbHeight * fisheyeQuality);

			mVRTextureID = getGLLoader().createNPOTTexture("eye-fb", fbWidth,
					fbHeight, false);

			mVRFBO = new FrameBufferObject();
			mVRFBO.setTextureHandle(mVRTextureID);
			mVRFBO.setWidth(fbWidth);
			mVRFBO.setHeight(fbHeight);

			mVRFBO.createGLData();
		}
	}

	/**
	 * Sets the projection and its inverted form: 55 degrees in landscape and 70 in portrait, near
	 * 70, far 5000. During a zoom, up to 18 degrees are subtracted. A zero height keeps the aspect
	 * at 1 instead of dividing by zero.
	 */
	@Override
	protected void initFOV(int width, int height) {
		float fovDiff = 0f;

		if (zoomImpulse > 0) {
			fovDiff = -18 * (float) Math.sin(zoomImpulse);
		}

		float ratio = 1.0f;

		if (height > 0) {
			ratio = (float) width / height;
		}

		if (width >= height) {
			// landscape
			setFOV(mProjMatrix, 55 + fovDiff, ratio, 70, 5000);
			setFOVInv(mProjMatrixInverted, 55 + fovDiff, ratio, 70, 5000);
		} else {
			// portrait
			setFOV(mProjMatrix, 70 + fovDiff, ratio, 70, 5000);
			setFOVInv(mProjMatrixInverted, 70 + fovDiff, ratio, 70, 5000);
		}
	}

	/**
	 * Restores the saved yaw, then builds the water reflection framebuffer: a color texture plus a
	 * 16-bit depth renderbuffer of the same size.
	 */
	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {

		super.onSurfaceCreated(unused, config);

		float savedRotation = Prefs
				.getSavedRotation(mWallpaper.getContext()
						.getSharedPreferences("org.nortavo.livewallpaperwatervr",
								Context.MODE_PRIVATE));

		setSavedRotation(savedRotation);

		// ES3 gets a 320×320 NPOT render texture. Otherwise a 256×256 texture is loaded from an
		// asset and rendered over, since 256 is a power of two that ES2 accepts as a render
		// target.
		if (isES3()) {

			mWaterTextureID = getGLLoader().createNPOTTexture("water", 320, 320,
					false);

			mWaterFBWidth = 320;
			mWaterFBHeight = 320;
		} else {
			mWaterTextureID = loadTexture("textures/empty256.png", true);

			mWaterFBWidth = 256;
			mWaterFBHeight = 256;
		}

		// GLES20's buffer-based calls need a direct buffer in native byte order. One 4-byte buffer
		// is reused for both generate calls, and each ID is read out right after its call.
		ByteBuffer bb = ByteBuffer.allocateDirect(4);
		// use the device hardware's native byte order
		bb.order(ByteOrder.nativeOrder());
		// create an int buffer from the ByteBuffer
		IntBuffer bufferF = bb.asIntBuffer();

		GLES20.glGenFramebuffers(1, bufferF);

		framebufferHandleWater = bufferF.get(0); // save new framebuffer handle

		GLES20.glGenRenderbuffers(1, bufferF);
		depthbufferHandleWater = bufferF.get(0); // save new renderbuffer
		// handle

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mWaterTextureID);

		// setup depth renderbuffer
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthbufferHandleWater);

		// The depth storage must match the color texture's size for the framebuffer to be
		// complete.
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER,
				GLES20.GL_DEPTH_COMPONENT16, mWaterFBWidth, mWaterFBHeight);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferHandleWater);

		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
				mWaterTextureID, 0);

		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER,
				depthbufferHandleWater);

		GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);

		// clean bindings
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		// Everything is unbound at the end so later draws target the back buffer until
		// drawSceneObjects binds the reflection framebuffer.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

	}

	/**
	 * Maps the launcher page offset, 0 to 1, to a yaw centred on 0.5 and shifted by -4 degrees.
	 * For example, 0.75 with rotationDirection 1 gives 0.25 · 360 - 4 = 86. The offset is ignored
	 * while auto-rotation is on.
	 */
	@Override
	public void setXOffset(float xAngle) {

		if (!bAutoRotate) {
			super.setXOffset(xAngle);
			angleYaw = (xAngle - 0.5f) * 360f * rotationDirection - 4f;
		}
	}

	@Override
	public void setYOffset(float yAngle) {
		yOffset = yAngle;
	}

	public void setAutoRotate(boolean bAutoRotate) {
		this.bAutoRotate = bAutoRotate;
	}

	public void setBridgeType(int bridgeType) {
		this.bridgeType = bridgeType;
	}

	public void setBoats(boolean bDrawBoats) {
		this.bDrawBoats = bDrawBoats;
	}

	public void setDrawVignette(boolean bDrawVignette) {
		this.bDrawVignette = bDrawVignette;
	}

	/**
	 * The value becomes lanternsDivider, so 1 shows all floating lanterns, 2 every other one, and
	 * 0 none.
	 */
	public void setFloatingType(int floatingType) {
		this.lanternsDivider = floatingType;
	}

	/**
	 * The value becomes flyingDivider, with the same rule for the six flying lanterns.
	 */
	public void setFlyingType(int flyingType) {
		this.flyingDivider = flyingType;
	}

	/**
	 * The texture is swapped on the GL thread at the start of the next onDrawFrame; "-" removes
	 * the gate.
	 */
	public void setGate(String gate) {
		mGateTexture = gate;
		bReloadGate = true;
	}

	/**
	 * Only the sign of impulse is used, and it starts a ±40 spin that onDrawFrame decays back to
	 * ±1.
	 */
	public void changeSpeed(float impulse) {
		if (impulse < 0) {
			rotationImpulse = -40;
		} else {
			rotationImpulse = 40;
		}
	}

	public void changeZoom() {
		if (bTouchZoom) {
			// A new zoom starts only once the previous one has decayed to 0.
			if (zoomImpulse == 0) {
				zoomImpulse = 3.1415926f;
			}

		}
	}

	public void setTouchZoom(boolean bTouchZoom) {
		this.bTouchZoom = bTouchZoom;
	}

	/**
	 * Takes a preset index from 0 to 3, or -1 for time-of-day selection. A fixed index only
	 * changes currentScene, and the textures follow it when loadTextures or reloadSceneTextures
	 * next runs. Either call also releases a scene pinned by the trigger.
	 */
	public void setScene(int scene) {

		// -1 selects the scene by the time of day
		if (scene == -1) {
			bDynamicScene = true;
		} else {

			currentScene = scene;
			bDynamicScene = false;
		}

		bForceKeepScene = false;
	}

	public void setLensFlare(Boolean bLensFlare) {
		this.bLensFlare = bLensFlare;
	}

	public void setPreview(boolean isPreview) {
		this.isPreview = isPreview;
	}

	/**
	 * Sets the yaw drawn while auto-rotation is off.
	 */
	public void setSavedRotation(float angle) {

		savedAngle = angle;
	}

	/**
	 * Stops whichever orientation source the current mode uses, plus the magnet sensor.
	 */
	@Override
	public void pause() {

		super.pause();

		if (headtrackingMode == HeadtrackingMode.Google) {
			headTracker.stopTracking();
		} else {
			sensorsHelper.stop();
		}

		magnetSensor.stop();
	}

	/**
	 * Restarts the orientation source only when gyro is enabled; the magnet sensor restarts either
	 * way.
	 */
	@Override
	public void resume() {

		super.resume();

		if (bGyro) {

			if (headtrackingMode == HeadtrackingMode.Google) {
				headTracker.startTracking();
			} else {

				sensorsHelper.start();
			}
		}

		magnetSensor.start();

	}

	/**
	 * Turning gyro off stops the active tracker and the magnet sensor at once. Turning it on
	 * starts nothing here; resume or onSurfaceChanged starts them.
	 */
	public void setGyro(boolean bGyro) {
		this.bGyro = bGyro;

		if (!bGyro) {
			if (headtrackingMode == HeadtrackingMode.Google) {
				headTracker.stopTracking();
			} else {
				sensorsHelper.stop();
			}

			magnetSensor.stop();
		}
	}

	/**
	 * Rotation and GameRotation replace SensorsHelper with a new one (true for Rotation) and stop
	 * the head tracker. Any other mode stops SensorsHelper and starts the head tracker.
	 */
	public void setHeadtrackingMode(HeadtrackingMode headtrackingMode) {

		this.headtrackingMode = headtrackingMode;

		if (bGyro
				&& (headtrackingMode == HeadtrackingMode.Rotation || headtrackingMode == HeadtrackingMode.GameRotation)) {

			if (sensorsHelper != null) {
				sensorsHelper.stop();
			}

			sensorsHelper = new SensorsHelper(mContext,
					headtrackingMode == HeadtrackingMode.Rotation);
			sensorsHelper.start();

			if (headTracker != null) {
				headTracker.stopTracking();
			}

		} else {
			if (sensorsHelper != null) {
				sensorsHelper.stop();
			}

			if (headTracker != null) {
				headTracker.startTracking();
			}

		}
	}

	/**
	 * With gyro on, replaces SensorsHelper with one created with the given fallback flag and
	 * starts it.
	 */
	public void setHeadtrackFallback(boolean bFallbackMode) {

		if (bGyro) {
			if (sensorsHelper != null) {
				sensorsHelper.stop();
			}

			sensorsHelper = new SensorsHelper(mContext, bFallbackMode);
			sensorsHelper.start();
		}
	}

	@Override
	public void setFisheye(boolean bVRFisheyeMode) {
		this.bVRFisheyeMode = bVRFisheyeMode;
	}

	/**
	 * Stores the angles in headRotation.
	 */
	public void setHeadRotation(float yaw, float pitch, float roll) {

		headRotation.x = yaw;
		headRotation.y = pitch;
		headRotation.z = roll;
	}

	// CARDBOARD SPECIFIC STUFF

	@Override
	public synchronized void onCardboardTrigger() {
		// Scenes cycle 0 → 1 → 2 → 3 → 0. The choice is pinned against time-of-day selection, and
		// the texture reload is left to the GL thread through bReloadScene. The method is
		// synchronized because the sensor callback may arrive off the GL thread.
		vibrate();
		currentScene = (currentScene + 1) % 4;

		bForceKeepScene = true;
		bReloadScene = true;
	}

	private Vibrator mVibrator;

	/**
	 * A 50 ms pulse confirms a trigger or a tilt exit.
	 */
	private void vibrate() {
		mVibrator.vibrate(50);
	}

	/**
	 * When false, drawObjects returns immediately and nothing is drawn for the frame.
	 */
	@Override
	public void setPerformActualDraw(boolean bActualDraw) {
		this.bActualDraw = bActualDraw;
	}

}
