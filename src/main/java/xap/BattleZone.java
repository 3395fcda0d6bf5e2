package xap;

import com.shavenpuppy.jglib.opengl.GLRenderable;
import com.shavenpuppy.jglib.sprites.Sprite;
import com.shavenpuppy.jglib.util.FPMath;

/**
 * The basic battle zone interface that explains how a battle zone behaves
 * @see com.shavenpuppy.jglib.opengl.GLRenderable
 */
public interface BattleZone extends GLRenderable {

    // zone dimensions
    int WIDTH = 1024;
    int HEIGHT = 1024;

    /**
     * Fixed-point forms of the zone size, for comparing with FPMath coordinates. They are computed
     * once, when the interface is first initialised.
     */
    int FPWIDTH = FPMath.fpValue( WIDTH );
    int FPHEIGHT = FPMath.fpValue( HEIGHT );

    /**
     * Called when ticking the zone
     * @return whether the zone is finished ticking or not
     */
    public abstract boolean tick();

    /**
     * Allocate a sprite for use in the zone
     * @param owner Owner of the allocated sprite
     */
    public abstract Sprite allocateSprite(Object owner);

}
