/*
 * Holds one mouse change: new and previous position, new and previous button flags, and wheel
 * delta.
 */
package xap.gui;

class MouseEvent {
   int oldX;

   int oldY;

   int x;

   int y;

   int dz;

   int newButtonFlags;

   int oldButtonFlags;

   MouseEvent() {}

   /**
    * Arguments run new position, wheel delta, old position, then new before old flags; all are
    * ints, so swapped arguments still compile.
    */
   MouseEvent(int newX, int newY, int dz, int oldX, int oldY, int newButtonFlags, int oldButtonFlags) {
      this.oldButtonFlags = oldButtonFlags;
      this.newButtonFlags = newButtonFlags;

      this.x = newX;
      this.y = newY;
      this.dz = dz;
      this.oldX = oldX;
      this.oldY = oldY;
   }
}
