package xap;

import com.shavenpuppy.jglib.util.FPMath;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import org.lwjgl.Sys;
import org.lwjgl.input.Controllers;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * Controller bindings
 */
public class Bindings {

  /** Version number */
  public static final long serialVersionUID = 1L;

  /*
   * Binding
   */
  public static class Binding {

    /** Version number */
    public static final long serialVersionUID = 1L;

    /** Type */
    private int type;

    /** Button or key */
    private int index;

    /** Name */
    private String name;

    /** Valid */
    private boolean valid;

    /** Private constructor */
    private Binding(String name) {
      this.name = name;
    }

    /** @return Whether this binding was triggered */
    public boolean isDown() {
      // The valid flag is set by validate(). A binding whose device is missing never reports down,
      // even when its type and index are set.
      if ( !valid ) return false;

      switch ( type ) {
        case UNBOUND:
          return false;
        case MOUSE:
          return Mouse.isButtonDown( index );
        case KEYBOARD:
          return Keyboard.isKeyDown( index );
        case CONTROLLER:
          return Controllers.getController(0).isButtonPressed( index );
        default:
          assert false: "Bad type";
          break;
      }
      return false;
    }

    /** Sets the triggered item */
    private void init(int type, int index) {
      this.type = type;
      this.index = index;
      this.valid = true;

      /*
       * Since each binding must be unique, go through all the others and unbind if necessary
       */

      for ( int i = 0 ; i < BINDINGS.length ; i++ ) {
        // equals compares only type and index. So any other command on the same button or key is
        // reset to UNBOUND, and the validate call below then marks it invalid.
        if ( this != BINDINGS[i] && this.equals( BINDINGS[i] ) ) {
          BINDINGS[i].type = UNBOUND;
        }
        // And do some validation
        BINDINGS[i].validate();
      }
    }

    /** Validates this binding */
    private boolean validate() {
      switch ( type ) {
        case UNBOUND:
          valid = false;
          break;
        case MOUSE:
          // A mouse or controller binding is valid only while that device exists and the index is
          // below its button count.
          valid = Mouse.isCreated() && index < Mouse.getButtonCount();
          break;
        case KEYBOARD:
          valid = Keyboard.isCreated();
          break;
        case CONTROLLER:
          valid = Controllers.isCreated() && Controllers.getControllerCount() > 0 && index < Controllers.getController(0).getButtonCount();
          break;
        default:
          assert false;
          break;
      }

      return valid;
    }

    /** Equals */
    public boolean equals(Object obj) {
      if ( obj != null && obj instanceof Binding ) {
        return ( ( (Binding) obj ).index == index && ( (Binding) obj ).type == type );
      } else
        return false;
    }

    /** @return the human-readable name of this binding */
    public String getName() {
      return name;
    }

    /** @return The human-readable binding name */
    public String toString() {
      // Unbound and invalid bindings both show "???".
      if ( !valid ) return "???";
      switch ( type ) {
        case MOUSE:
          switch ( index ) {
            case 0:
              return "Left Mouse Button";
            case 1:
              return "Right Mouse Button";
            case 2:
              return "Middle Mouse Button";
            default:
              // The label counts from one, so index 3 shows as "Mouse button 4".
              return new StringBuffer( "Mouse button " ).append( index+1 ).toString();
          }
        case KEYBOARD: {
          String kn = Keyboard.getKeyName( index );
          if ( kn == null )
            return "Unknown Key";
          else
            return new StringBuffer( "Key " ).append( kn ).toString();
        }
        case CONTROLLER:
          return new StringBuffer( "Controller Button " ).append( index+1 ).toString();
        default:
          assert false : "Unsupported input type";
          return "***";
      }
    }

    /*
     * Interrogates all the different input devices and determines which one was selected.
     * This routine is polling based and thus intended to be called from a loop. The first
     * pressed button found (mouse, then keyboard, then controller) is bound. Returns true
     * if a button press was detected and bound, or false if no button press was detected.
     */

    public boolean determine() {
      // Mouse first
      if ( Mouse.isCreated() ) {
        // Devices are scanned mouse, then keyboard, then controller. A mouse button held at the
        // same time as a key therefore wins.
        for ( int i = 0 ; i < Mouse.getButtonCount() ; i++ ) {
          if ( Mouse.isButtonDown( i ) ) {
            init( MOUSE, i );
            return true;
          }
        }
      }
      // Then keyboard
      if ( Keyboard.isCreated() ) {
        // All key codes from 0 to 255 are scanned.
        for ( int i = 0 ; i < 256 ; i++ ) {
          if ( Keyboard.isKeyDown( i ) ) {
            init( KEYBOARD, i );
            return true;
          }
        }
      }
      // Then controller
      if ( Controllers.isCreated() && Controllers.getControllerCount() > 0 ) {
        for ( int i = 0 ; i < Controllers.getController(0).getButtonCount() ; i++ ) {
          if ( Controllers.getController(0).isButtonPressed( i ) ) {
            init( CONTROLLER, i );
            return true;
          }
        }
      } else
        return false;
      return false;
    }
  }

  /*
   * Editor
   */

  /** Editor */
  public interface Editor {
    /**
     * toEditor calls this once for each binding, passing the live objects.
     */
    public void setBinding(Binding b) throws Exception;

    public int getDeceleration();

    public int getAcceleration();

    public void setDeceleration(int d);

    public void setAcceleration(int a);

    public boolean getAutoShield();

    public boolean getAutoSmartBomb();

    public boolean getFixedEye();

    public void setAutoShield(boolean b);

    public void setAutoSmartBomb(boolean b);

    public void setFixedEye(boolean b);
  }

  /** Whether we're enabled or not */
  private static boolean enabled = true;

  /*
   * Properties
   */

  private static int acceleration;
  private static int deceleration;
  private static boolean autoShield;
  private static boolean autoSmartBomb;
  private static boolean fixedEye;

  /*
   * Constants
   */
  public static final int UNBOUND = 0;
  public static final int MOUSE = 1;
  public static final int KEYBOARD = 2;
  public static final int CONTROLLER = 3;

  /*
   * Binding IDs corresponding to the different possible commands
   */

  private static final HashMap bindingMap = new HashMap();
  private static final Binding THRUST_UP = new Binding( "Thrust Up" );
  private static final Binding THRUST_DOWN = new Binding( "Thrust Down" );
  private static final Binding THRUST_LEFT = new Binding( "Thrust Left" );
  private static final Binding THRUST_RIGHT = new Binding( "Thrust Right" );
  private static final Binding THRUST = new Binding( "Thrust to Target" );
  private static final Binding SHOOT = new Binding( "Shoot" );
  private static final Binding SHIELDS = new Binding( "Shields" );
  private static final Binding SMARTBOMB = new Binding( "Smartbomb" );
  private static final Binding PAUSE = new Binding( "Pause Game" );
  private static final Binding QUIT = new Binding( "Quit Game" );
  /**
   * CONSOLE must stay last in BINDINGS, because NUM_BINDINGS drops the final entry outside debug
   * mode.
   */
  private static final Binding CONSOLE = new Binding( "Console" );

  /** The bindings */
  private static final Binding[] BINDINGS = new Binding[] {
    THRUST_UP,
    THRUST_DOWN,
    THRUST_LEFT,
    THRUST_RIGHT,
    THRUST,
    SHOOT,
    SHIELDS,
    SMARTBOMB,
    PAUSE,
    QUIT,
    CONSOLE,
  };

  /** Number of bindings */
  private static int NUM_BINDINGS;

  /*
   * Static initialization
   */

  static {
    // load matches saved entries by these names. Names must stay unique and unchanged, or saved
    // bindings stop loading.
    for ( int i = 0 ; i < BINDINGS.length ; i++ )
      bindingMap.put( BINDINGS[i].name, BINDINGS[i] );
    // The console binding is only counted in debug mode
    NUM_BINDINGS = ( org.lwjgl.LWJGLUtil.DEBUG ? BINDINGS.length : BINDINGS.length - 1 );
  }

  /** Sets up the default bindings for the game using keyboard */
  public static void defaultBindings() {
    // Each init unbinds any other command on the same input, so two defaults sharing a key would
    // leave only the later one bound.
    THRUST_UP.init( KEYBOARD, Keyboard.KEY_UP );
    THRUST_DOWN.init( KEYBOARD, Keyboard.KEY_DOWN );
    THRUST_LEFT.init( KEYBOARD, Keyboard.KEY_LEFT );
    THRUST_RIGHT.init( KEYBOARD, Keyboard.KEY_RIGHT );
    SHOOT.init( MOUSE, 0 );
    THRUST.init( MOUSE, 1 );
    SHIELDS.init( KEYBOARD, Keyboard.KEY_C );
    SMARTBOMB.init( KEYBOARD, Keyboard.KEY_SPACE );
    PAUSE.init( KEYBOARD, Keyboard.KEY_P );
    QUIT.init( KEYBOARD, Keyboard.KEY_ESCAPE );
    CONSOLE.init( KEYBOARD, Keyboard.KEY_GRAVE );

    // Fixed-point values, as returned by getAcceleration and getDeceleration.
    acceleration = FPMath.fpValue( 0.35f );
    deceleration = FPMath.fpValue( 0.35f );

    autoShield = false;
    autoSmartBomb = false;
    fixedEye = false;

    enabled = true;

    // Validate
    Bindings.validate();
  }

  /**
   * Validates all the bindings and returns false if any of them are invalid. This will happen if
   * (for example) a binding uses an input device that isn't available.
   */
  public static boolean validate() {
    boolean ok = true;
    // Only the first NUM_BINDINGS are checked, so the console is skipped outside debug mode. &=
    // keeps the loop going, so every flag is refreshed even after a failure.
    for ( int i = 0 ; i < NUM_BINDINGS ; i++ ) {
      ok &= BINDINGS[i].validate();
    }
    return ok;
  }

  /** Loads the bindings from an InputStream */
  public static void load(InputStream is) throws IOException {
    enabled = true;
    DataInputStream ois = new DataInputStream( is );
    // The format is an int count, then a UTF name, int type and int index for each binding, then
    // acceleration, deceleration and three booleans. A short stream ends in EOFException, leaving
    // earlier entries applied.
    int numBindings = ois.readInt();
    for ( int i = 0 ; i < numBindings ; i++ ) {
      String name = ois.readUTF();
      int type = ois.readInt();
      int index = ois.readInt();
      Binding binding = (Binding) bindingMap.get( name );
      // Entries with unknown names are read and skipped. Bindings absent from the stream keep
      // their current setting.
      if ( binding != null ) binding.init( type, index );
    }
    acceleration = ois.readInt();
    deceleration = ois.readInt();
    autoShield = ois.readBoolean();
    autoSmartBomb = ois.readBoolean();
    fixedEye = ois.readBoolean();

    Bindings.validate();
  }

  /** Saves the Bindings to an outputstream */
  public static void save(OutputStream os) throws IOException {
    enabled = true;
    DataOutputStream oos = new DataOutputStream( os );
    // Every binding is written, including the console, in the layout that load reads. The caller
    // owns the stream and closes it.
    oos.writeInt( BINDINGS.length );
    for ( int i = 0 ; i < BINDINGS.length ; i++ ) {
      oos.writeUTF( BINDINGS[i].name );
      oos.writeInt( BINDINGS[i].type );
      oos.writeInt( BINDINGS[i].index );
    }

    oos.writeInt( acceleration );
    oos.writeInt( deceleration );
    oos.writeBoolean( autoShield );
    oos.writeBoolean( autoSmartBomb );
    oos.writeBoolean( fixedEye );
  }

  /** Converts to an editor */
  public static void toEditor(Editor editor) throws Exception {
    // Walks from last to first over NUM_BINDINGS only, so the editor sees the console only in
    // debug mode.
    for ( int i = NUM_BINDINGS ; --i >=0 ; )
      editor.setBinding( BINDINGS[i] );

    editor.setAcceleration( acceleration );
    editor.setDeceleration( deceleration );

    editor.setAutoShield( autoShield );
    editor.setAutoSmartBomb( autoSmartBomb );
    editor.setFixedEye( fixedEye );
  }

  /** Sets from an Editor */
  public static void fromEditor(Editor editor) throws Exception {
    // Only the tuning values and flags are copied back. Bindings are not read from the editor
    // here.
    acceleration = editor.getAcceleration();
    deceleration = editor.getDeceleration();

    autoShield = editor.getAutoShield();
    autoSmartBomb = editor.getAutoSmartBomb();
    fixedEye = editor.getFixedEye();
  }

  /** @return Whether UP THRUST has been pressed */
  public static boolean isThrustUpDown() {
    // All the isXxxDown queries return false while setEnabled(false) is in force, whatever the
    // device state.
    if ( enabled == true && THRUST_UP.isDown() )
      return true;
    else
      return false;
  }

  /** @return Whether DOWN THRUST has been pressed */
  public static boolean isThrustDownDown() {
    if ( enabled == true && THRUST_DOWN.isDown() )
      return true;
    else
      return false;
  }

  /** @return Whether LEFT THRUST has been pressed */
  public static boolean isThrustLeftDown() {
    if ( enabled == true && THRUST_LEFT.isDown() )
      return true;
    else
      return false;
  }

  /** @return Whether RIGHT THRUST has been pressed */
  public static boolean isThrustRightDown() {
    if ( enabled == true && THRUST_RIGHT.isDown() )
      return true;
    else
      return false;
  }

  /** @return Whether THRUST has been pressed */
  public static boolean isThrustDown() {
    if ( enabled == true && THRUST.isDown() )
      return true;
    else
      return false;
  }

  /** @return Whether SHIELDS has been pressed */
  public static boolean isShieldsDown() {
    if ( enabled == true && SHIELDS.isDown() )
      return true;
    else
      return false;
  }

  /** @return Whether SMARTBOMB has been pressed */
  public static boolean isSmartbombDown() {
    if ( enabled == true && SMARTBOMB.isDown() )
      return true;
    else
      return false;
  }

  /** @return Whether SHOOT has been pressed */
  public static boolean isShootDown() {
    if ( enabled == true && SHOOT.isDown() )
      return true;
    else
      return false;
  }

  /** @return Whether PAUSE has been pressed */
  public static boolean isPauseDown() {
    if ( enabled == true && PAUSE.isDown() )
      return true;
    else
      return false;
  }

  /** @return Whether QUIT has been pressed */
  public static boolean isQuitDown() {
    if ( enabled == true && QUIT.isDown() )
      return true;
    else
      return false;
  }

  /** @return Whether CONSOLE has been pressed */
  public static boolean isConsoleDown() {
    if ( enabled == true && CONSOLE.isDown() )
      return true;
    else
      return false;
  }

  /** Enables or disables the bindings */
  public static void setEnabled(boolean enabled) {
    // load, save and defaultBindings all set this back to true.
    Bindings.enabled = enabled;
  }

  /** @return Ship Acceleration */
  public static int getAcceleration() {
    return acceleration;
  }

  /** @return Ship Deceleration */
  public static int getDeceleration() {
    return deceleration;
  }

  /** @return Auto shield */
  public static boolean getAutoShield() {
    return autoShield;
  }

  /** @return Auto smartbomb */
  public static boolean getAutoSmartBomb() {
    return autoSmartBomb;
  }

  /** @return Fixed eye */
  public static boolean getFixedEye() {
    return fixedEye;
  }

}
