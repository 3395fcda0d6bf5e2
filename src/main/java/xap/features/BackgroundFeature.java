/*
 * Builds and draws a large flat, lit ground plane beneath the battle zone. The static init() picks
 * a renderer style from the game options and GL capabilities, then allocates AGP vertex memory. It
 * also writes one shared vertex grid into that memory and indexes its triangles in a quad tree.
 * Each feature instance then makes its own diffuse and bump textures in doCreate, plus a LitShader
 * bound to that shared static geometry, so init() must run first. render() draws the triangles
 * that the quad tree reports inside the frustum, using the instance's shader and a light placed at
 * the player's beam-in target.
 */
package xap.features;

import static org.lwjgl.opengl.GL11.GL_LINEAR;
import static org.lwjgl.opengl.GL11.GL_NEAREST;
import static org.lwjgl.opengl.GL11.GL_RGB;
import static org.lwjgl.opengl.GL11.GL_TEXTURE_2D;
import static org.lwjgl.opengl.GL11.GL_TRIANGLES;

import com.shavenpuppy.jglib.Memory;
import com.shavenpuppy.jglib.Resource;
import com.shavenpuppy.jglib.Resources;
import com.shavenpuppy.jglib.geometry.storage.GeometryStorage.Geometry;
import com.shavenpuppy.jglib.geometry.storage.QuadTree;
import com.shavenpuppy.jglib.opengl.GLBumpMap;
import com.shavenpuppy.jglib.opengl.GLFrozenBumpMap;
import com.shavenpuppy.jglib.opengl.GLNormalisationCubeMapTexture;
import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.opengl.GLTexture;
import com.shavenpuppy.jglib.opengl.nvidia.AGPMemory;
import com.shavenpuppy.jglib.opengl.nvidia.GLFence;
import com.shavenpuppy.jglib.renderer.Renderer;
import com.shavenpuppy.jglib.renderer.Triangle;
import com.shavenpuppy.jglib.resources.ColorSequenceResource;
import com.shavenpuppy.jglib.resources.ColorSequenceResource.SequenceEntry;
import com.shavenpuppy.jglib.util.FPMath;
import com.shavenpuppy.jglib.util.ObjectList;
import com.shavenpuppy.jglib.util.Util;
import com.shavenpuppy.jglib.util.XMLUtil;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import org.lwjgl.opengl.GLContext;
import org.lwjgl.util.Color;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.w3c.dom.Element;

import xap.BattleZone;
import xap.CellularTexture;
import xap.CellularTexture.CellType;
import xap.Feature;
import xap.Game;
import xap.background.BackgroundGeometry;
import xap.background.BumpMapPassState;
import xap.background.BumpMappedGeometry;
import xap.background.BumpMappedGeometrySortState;
import xap.background.BumpMappedShader;
import xap.background.CheapassAmbientPassState;
import xap.background.CheapassDiffusePassState;
import xap.background.CheapassShader;
import xap.background.DiffusePassState;
import xap.background.Light;
import xap.background.LitShader;
import xap.background.PlainGeometry;
import xap.background.PlainGeometrySortState;
import xap.background.PlainPassState;
import xap.background.PlainShader;
import xap.background.TextureSortState;

/**
 * Background feature
 */
public class BackgroundFeature extends Feature implements GLRenderable {
	public static final long serialVersionUID = 1L;

	/**
	 * Types
	 */
	private static final float SQUARESIZE = 64.0f;
	/**
	 * The grid is SIZE squares per side, two triangles per square and one shared vertex per
	 * corner, so MAX_TRIANGLES is 128*128*2 = 32768 and MAX_VERTICES is 129*129 = 16641.
	 */
	private static final int SIZE = 128;
	private static final int MAX_TRIANGLES = SIZE*SIZE*2;
	private static final int MAX_VERTICES = (SIZE+1)*(SIZE+1);

	/**
	 * Current background engine state
	 */
	private static Memory memory;
	private static ByteBuffer vertexBuffer;
	private static GLNormalisationCubeMapTexture ncm;
	private static GLFence fence;
	private static QuadTree quadTree;
	private static Renderer renderer;
	private static BackgroundGeometry geometry;
	/**
	 * Parallel lists: entry i of visibleTrianglesShaders is the shader for entry i of
	 * visibleTriangles; both are sized for the whole grid so they never need to grow.
	 */
	private static final ObjectList visibleTriangles = new ObjectList(MAX_TRIANGLES);
	private static final ObjectList visibleTrianglesShaders = new ObjectList(MAX_TRIANGLES);
	private static final Light light = new Light();
	private static int vertexCount;

	/**
	 * Set by init() and read by doCreate(), so the geometry class, textures and shader of every
	 * instance all match the same style.
	 */
	private static int rendererStyle;
	private static final int BUMPMAPPED_RENDERER = 0;
	private static final int PLAIN_RENDERER = 1;
	private static final int CHEAPASS_RENDERER = 2;

	/**
	 * @param a
	 * @param b
	 * @param c
	 * @param adjacencyFlags
	 */
	private static class Tri extends Triangle implements Geometry {
		/**
		 * Holds vertex indices into the shared static geometry; getCoords reads the positions back
		 * from it, so it works only after init() has written the grid.
		 */
		public Tri(int a, int b, int c, int adjacencyFlags) {
			super(a,b,c,adjacencyFlags);
		}

		public void getCoords(ArrayList coords) {
			Vector3f av = new Vector3f();
			Vector3f bv = new Vector3f();
			Vector3f cv = new Vector3f();

			geometry.getVertex(a, av);
			geometry.getVertex(b, bv);
			geometry.getVertex(c, cv);

			coords.add(av);
			coords.add(bv);
			coords.add(cv);
		}
	}

	/**
	 * Set in editor, here, since we're not permanent
	 */
	private String diffuseTextureType;
	private String bumpTextureType;
	private String diffuseColor;
	private transient ColorSequenceResource diffuseColorResource;

	private transient GLTexture diffuseTexture;
	private transient GLBumpMap bumpMapTexture;
	private transient LitShader litShader;
	private transient CellType diffuseTextureTypeInstance;
	private transient CellType bumpTextureTypeInstance;

	/**
	 * Constructor
	 */
	public BackgroundFeature() {
	}

	/**
	 * @param name
	 */
	public BackgroundFeature(String name) {
		super(name);
	}

	/**
	 * Casts of geometry below rely on init() having built BumpMappedGeometry for the bump-mapped
	 * style and PlainGeometry for the other two. The colour resource is looked up by name only
	 * when none is set, so one already set by createRandom is kept.
	 */
	protected void doCreate() throws Exception {
		diffuseTextureTypeInstance = CellularTexture.decode(diffuseTextureType);
		bumpTextureTypeInstance = CellularTexture.decode(bumpTextureType);

		if (diffuseColorResource == null) {
			diffuseColorResource = (ColorSequenceResource) Resources.get(diffuseColor);
		}

		diffuseTexture = new GLTexture("background_texture", new CellularTexture(64, 64, 0, diffuseTextureTypeInstance, 16, diffuseColorResource), GL_TEXTURE_2D, GL_RGB, GL_NEAREST, GL_LINEAR, true);
		diffuseTexture.create();

		switch (rendererStyle) {
		case BUMPMAPPED_RENDERER:
			bumpMapTexture = new GLBumpMap("bumpmap_texture", new CellularTexture(SIZE, (SIZE), 2, bumpTextureTypeInstance, 32, null), SQUARESIZE);
			break;

		case PLAIN_RENDERER:
		case CHEAPASS_RENDERER:
			// The frozen map is baked against one fixed light direction, normalised (1,-1,1),
			// since these styles do no per-pixel lighting.
			bumpMapTexture = new GLFrozenBumpMap("bumpmap_texture", new CellularTexture(SIZE, (SIZE), 2, bumpTextureTypeInstance, 32, null), SQUARESIZE, (Vector3f) new Vector3f(1,-1,1).normalise());
			break;

		default:
			assert false;
			break;
		}
		bumpMapTexture.create();

		switch (rendererStyle) {
		case BUMPMAPPED_RENDERER:
		{
			BumpMappedGeometrySortState geometrySortState = new BumpMappedGeometrySortState((BumpMappedGeometry) geometry);
			DiffusePassState diffusePassState = new DiffusePassState((BumpMappedGeometry) geometry);
			TextureSortState textureSortState = new TextureSortState(0, diffuseTexture);
			TextureSortState bumpTextureSortState = new TextureSortState(0, bumpMapTexture);
			BumpMapPassState bumpMapPassState = new BumpMapPassState((BumpMappedGeometry) geometry, ncm);

			litShader = new BumpMappedShader(geometrySortState, bumpMapPassState, diffusePassState, bumpTextureSortState, textureSortState, MAX_VERTICES);
			break;
		}
		case PLAIN_RENDERER:
		{
			PlainGeometrySortState geometrySortState = new PlainGeometrySortState((PlainGeometry) geometry);
			PlainPassState plainPassState = new PlainPassState((PlainGeometry) geometry);
			TextureSortState textureSortState = new TextureSortState(0, diffuseTexture);
			TextureSortState bumpTextureSortState = new TextureSortState(1, bumpMapTexture);

			litShader = new PlainShader(geometrySortState, plainPassState, textureSortState, bumpTextureSortState, MAX_VERTICES);
			break;
		}
		case CHEAPASS_RENDERER:
		{
			PlainGeometrySortState geometrySortState = new PlainGeometrySortState((PlainGeometry) geometry);
			CheapassAmbientPassState ambientPassState = new CheapassAmbientPassState((PlainGeometry) geometry);
			CheapassDiffusePassState diffusePassState = new CheapassDiffusePassState((PlainGeometry) geometry);
			TextureSortState ambientSortState = new TextureSortState(0, diffuseTexture);
			TextureSortState diffuseSortState = new TextureSortState(0, bumpMapTexture);

			litShader = new CheapassShader(geometrySortState, ambientPassState, diffusePassState, ambientSortState, diffuseSortState, MAX_VERTICES);
			break;
		}
		default:
			assert false;
			break;
		}
	}

	/**
	 * Startup
	 */
	public static void init() throws Exception {
		int vertexSize;
	
		// Create the renderer
		if (!Game.CHEAPASS && Game.getOptions().useBumpMapping() && (GLContext.getCapabilities().GL_ARB_texture_env_dot3 || GLContext.getCapabilities().GL_EXT_texture_env_dot3) && GLContext.getCapabilities().GL_ARB_multitexture) {
			rendererStyle = BUMPMAPPED_RENDERER;
			vertexSize = 32;
		} else if (!Game.CHEAPASS && (GLContext.getCapabilities().GL_ARB_texture_env_combine || GLContext.getCapabilities().GL_EXT_texture_env_combine) && GLContext.getCapabilities().GL_ARB_multitexture) {
			rendererStyle = PLAIN_RENDERER;
			vertexSize = 32;
		} else {
			rendererStyle = CHEAPASS_RENDERER;
			vertexSize = 32;
		}
		// Every style uses 32-byte vertices, so this asks for 16641 * 32 = 532512 bytes.
		memory = AGPMemory.allocate(MAX_VERTICES * vertexSize);
		vertexBuffer = memory.getBuffer();

		switch (rendererStyle) {
		case BUMPMAPPED_RENDERER:
			geometry = new BumpMappedGeometry(vertexBuffer);
			ncm = new GLNormalisationCubeMapTexture(128);
			ncm.create();
			break;

		case PLAIN_RENDERER:
		case CHEAPASS_RENDERER:
			geometry = new PlainGeometry(vertexBuffer);
			// A normalisation cube map left from an earlier bump-mapped init is destroyed and
			// dropped when switching to a style that does not use it.
			if (ncm != null) {
				if (ncm.isCreated()) {
					ncm.destroy();
				}
				ncm = null;
			}
			break;
		default:
			assert false;
			break;
		}

		renderer = new Renderer(MAX_TRIANGLES, GL_TRIANGLES);
		// write() takes each vertex slot from vertexCount, so it restarts at zero here. That way
		// slot numbers equal the grid indices x + y*(size+1) that genTris uses.
		vertexCount = 0;

		class BigFlatPlane implements BackgroundGeometry.Geometry {
			final int size;
			final float scale;
			final float origin;
			Vector3f[] vertex;
			Vector3f[] normal;
			Vector2f[] tex;

			BigFlatPlane(float scale, int size) {
				this.size = size;
				this.scale = scale;
				vertex = new Vector3f[(size+1) * (size+1)];
				tex = new Vector2f[(size+1) * (size+1)];
				// Centres the grid in the battle zone: it spans 128 * 64 = 8192 units, so origin
				// is (BattleZone.WIDTH - 8192) / 2 on both axes.
				origin = (BattleZone.WIDTH - size * scale) / 2;

				int count = 0;
				for (int y = 0; y < size+1; y++) {
					for (int x = 0; x < size+1; x++) {
						vertex[count] = new Vector3f(origin + x * scale, origin + y * scale, 0);
						// 256 / scale is 4 here, so texture coordinates step by 0.25 per square
						// and the texture repeats every four squares; x = 4 gives 1.0.
						tex[count++] = new Vector2f(x / (256 / scale), y / (256 / scale));
					}
				}
			}

			void write(BackgroundGeometry geometry) {
				for (int i = 0; i < vertex.length; i++) {
					geometry.write(vertexCount++, this);
				}
			}

			public void writeVertexData(int i, FloatBuffer buf) {
				vertex[i].store(buf);
			}

			public void writeTexCoordData(int i, FloatBuffer buf) {
				tex[i].store(buf);
			}

			ObjectList genTris() {
				ObjectList ret = new ObjectList(size * size * 2);
				int sizeP1 = size + 1;

				// Adjacency flags group the squares into tiles 7 squares wide
				for (int y = 0; y < size; y++) {
					// Worked example with size 128, x = 9 and y = 2: adx = 2, ady = 14, ado =
					// 128*7*1 = 896, so adj = 912 << 1 = 1824. The square's two triangles get 1824
					// and 1825, the low bit telling them apart.
					for (int x = 0; x < size; x++) {
						int adx = x % 7;
						int ady = y * 7;
						int ado = size*7*(x/7);
						int adj = (ado+adx+ady) << 1;

						// Splits each square along its diagonal: (x,y),(x+1,y),(x+1,y+1), then
						// (x,y),(x+1,y+1),(x,y+1).
						ret.add(new Tri(x + (y * sizeP1), x + 1 + (y * sizeP1), 
								x + sizeP1 + 1 + (y * sizeP1), adj));
						ret.add(new Tri(x + (y * sizeP1), x + sizeP1 + 1 + (y * sizeP1), 
								x + sizeP1 + (y * sizeP1), adj+1));
					}
				}
				return ret;
			}
		};

		BigFlatPlane bigFlatPlane = new BigFlatPlane(SQUARESIZE, SIZE);
		bigFlatPlane.write(geometry);
		ObjectList tris = bigFlatPlane.genTris();

		// The tree covers the grid from (origin, origin) over SIZE*SQUARESIZE units, using the
		// square size as its cell size.
		quadTree = new QuadTree(tris, 2, SQUARESIZE, bigFlatPlane.origin, bigFlatPlane.origin, SIZE*SQUARESIZE);
	}



	/**
	 * Cleanup at system halt
	 */
	public static void cleanup() {
		// Only drops the static references; init() must run again before any feature is created or
		// rendered.
		renderer = null;
		quadTree = null;
		ncm = null;		
		geometry = null;
		vertexBuffer = null;
		fence = null;
		memory = null;
	}

	/**
	 * Destroy
	 */
	protected void doDestroy() {
		// Releases only this instance's textures; the static geometry and quad tree stay for other
		// instances.
		diffuseTexture.destroy();
		diffuseTexture = null;
		bumpMapTexture.destroy();
		bumpMapTexture = null;
		litShader = null;
		diffuseColorResource = null;
	}


	public void render() {
		// Generate the visible list
		visibleTriangles.clear();
		// Rebuilt every frame from the current frustum; an empty result still runs the light
		// update and renderer with empty lists.
		quadTree.visible(Game.getFrustum(), visibleTriangles, 2);
		int n = visibleTriangles.size();

		visibleTrianglesShaders.clear();
		// Every visible triangle uses this instance's single shader, so the shader list holds n
		// copies to stay parallel with the triangle list.
		for (int i = 0; i < n; i++) {
			visibleTrianglesShaders.add(litShader);
		}

		// Update light
		light.x = FPMath.floatValue(Game.getPlayer().getBeamInTarget().getX());
		light.y = FPMath.floatValue(Game.getPlayer().getBeamInTarget().getY());
		light.z = 50.0f; // Constant for now
		light.radius = 256.0f;

		// Light and reset go to the shader before the triangles are queued, so this frame's pass
		// uses the new light.
		litShader.setLight(light);
		litShader.reset();
		
		renderer.add(visibleTriangles, visibleTrianglesShaders);
		renderer.render();
	}



	//------------------------------------------------------------------
	// Persistent Implementation
	//------------------------------------------------------------------

	public void load(Element element, Resource.Loader loader) throws Exception {
		super.load(element, loader);
		// Only the raw strings are stored; they are decoded and looked up in doCreate().
		diffuseTextureType = XMLUtil.getString(element, "diffusetexturetype");
		bumpTextureType = XMLUtil.getString(element, "bumptexturetype");
		diffuseColor = XMLUtil.getString(element, "diffusecolor");
	}


	//-------------------------------------------------------------------
	// Class Implementation
	//-------------------------------------------------------------------

	/**
	 * Construct a random set of features
	 * @return a new instance of BackgroundFeature
	 * @throws Exception
	 */
	public static BackgroundFeature createRandom() throws Exception {
		// Fields are set directly, then create() is called. Because diffuseColorResource is
		// already non-null, doCreate() skips the lookup by name.
		BackgroundFeature ret = new BackgroundFeature();
		
		//Set the CellTypes and load description string
		ret.diffuseTextureType = CellularTexture.randomCode();
		ret.bumpTextureType = CellularTexture.randomCode();
		Color c0 = createRandomColor();
		Color c1;
		// Repeats until the second colour differs from the first, so the sequence always has two
		// distinct colours.
		do {
			c1 = createRandomColor();
		} while(c1.equals(c0));		

		ret.diffuseColorResource = new ColorSequenceResource(new SequenceEntry[] {
			new SequenceEntry(c0, 0xff, 0xff),
			new SequenceEntry(c1, 0x00, 0x00)
			}, 0);
		ret.diffuseColorResource.create();
		
		ret.create();
				
		return ret;
	}
	
	private static Color createRandomColor() {
				// Each channel is Util.random(0,2) scaled by 127, so colours come from a small
				// fixed palette of channel levels.
				return new Color(Util.random(0,2)*127, Util.random(0,2)*127, Util.random(0,2)*127);
	}
}
