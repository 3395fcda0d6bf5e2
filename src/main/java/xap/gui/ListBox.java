package xap.gui;

import java.util.ArrayList;

import org.lwjgl.input.Keyboard;
import org.lwjgl.util.Color;
import org.lwjgl.util.Rectangle;

/**
 * A scrolling list for storing a list of lines of data.
 *
 */
public class ListBox extends Component {

   /**
    * Internal data node, to store the actual row data.
    */
   private static class Row {
      Object data;

      boolean selected;

      /**
       * Measured renderer height in pixels; -1 until doLayout measures it.
       */
      int height;

      /**
       * Offset of the row's lower edge from the list's top, always negative once laid out: minus
       * the sum of this and all earlier row heights. With heights 20 and 30, row 0 gets -20 and
       * row 1 gets -50.
       */
      int ypos;

      /**
       * Component from the cell renderer. It is null after the height cache is cleared and is
       * rebuilt in doLayout.
       */
      Component renderer;

      Row(Object data) {
         this.data = data;
         // -1 marks height and position as not yet computed; doLayout fills both.
         height = -1;
         ypos = -1;
      }
   }


   // these values store the colours for DefaultCellRenderer (dcr*)
   private static final Color dcrSelectedBackgroundColor = new Color(0xFF, 0, 0, 128);

   /** Default cell renderer focused foreground. */
   private Color dcrFocusForeground = Interface.getControlSelectedTextColor();

   /** Default cell renderer unfocused foreground. */
   private Color dcrNoFocusForeground = Interface.getDefaultForeground();

   /** Default cell renderer selected background. */
   private Color dcrSelectedBackground = new Color(255,0,0,128);

   /** Default cell renderer not selected background. */
   private Color dcrNotSelectedBackground = null;

   /**
    * Set while some row positions need recomputing; doLayout clears it.
    */
   private boolean containsInvalidRows;

   /**
    * Inclusive range doLayout must revisit. It only means something while containsInvalidRows is
    * set.
    */
   private int firstInvalidRow;

   private int lastInvalidRow;

   /** The array of the registered <code>ListBoxListener</code>s */
   private ArrayList listListeners;



   /**
    * Default cell renderer for the ListBox class.
    */
   private class DefaultCellRenderer extends Panel implements CellRenderer {
      private Label renderer = new Label();

      DefaultCellRenderer() {
         addChild(renderer);
      }

      /** Invoked when the component will be rendered.  If the currentRenderer is null, then a new instance should be created, otherwise the old instance should be used.  Takes the values from a Row node and uses them to produce a Component. */
      public Component getComponent(ListBox list, Object data, boolean selected, boolean focussed, Component renderer) {
         // A passed renderer is reused only if it is a DefaultCellRenderer. Anything else,
         // including null, is replaced and the dependent registration moves to the new one.
         if (renderer == null || !(renderer instanceof DefaultCellRenderer)) {
            // need to create a new component for storing the renderer
            ListBox.this.removeDependent(renderer);
            renderer = new DefaultCellRenderer();
            ListBox.this.addDependent(renderer);
         }

         // get the renderer to render
         DefaultCellRenderer dcr = (DefaultCellRenderer)renderer;
         // Row data must be non-null; its toString() is the displayed text.
         dcr.renderer.setText(data.toString());
         dcr.renderer.pack();

         if (focussed) {
            dcr.renderer.setForegroundColor(dcrFocusForeground);
         } else {
            dcr.renderer.setForegroundColor(dcrNoFocusForeground);
         }

         if (selected) {
            dcr.setBackgroundColor(dcrSelectedBackgroundColor);
         } else {
            dcr.setBackgroundColor(dcrNotSelectedBackground);
         }

         // Layout then pack so the returned height fits the label just set; doLayout reads that
         // height.
         dcr.layout();
         dcr.pack();

         return dcr;
      }
   }


   /**
    * One object handles mouse, keyboard and selection events for the list. Every handler returns
    * false, so events keep propagating.
    */
   private class EventHandler extends MouseAdapter implements SelectionListener, KeyboardListener {
      EventHandler() {}

      public boolean leftButtonClicked(Component src, int x, int y, int clickCount) {
         ListBox container = ListBox.this;

         // Layout first so every row's ypos and height are current before hit-testing.
         container.layout();
         // Moves the click into row coordinates. With list height 50, y = 40 becomes -10, inside
         // row 0's range [-20, 0) when row 0 is 20 high.
         y -= container.getHeight();

         for (int i = 0; i < container.rows.size(); i++) {
            Row r = (Row)container.rows.get(i);

            if (y >= r.ypos && y < r.ypos + r.height) {
               switch (container.selectionModel) {
                  case SINGLE_SELECTION:
                     container.setCurrentRow(i);
                     break;
                  case MULTIPLE_SELECTION:
                     container.setCurrentRow(i);
                     break;
                  case MANDATORY_SINGLE_SELECTION:
                     break;
               }
               return false;
            }
         }

         return false;
      }

      public boolean leftButtonDown(Component src, int x, int y) {
         ListBox container = ListBox.this;

         container.layout();
         y -= container.getHeight();

         for (int i = 0; i < container.rows.size(); i++) {
            Row r = (Row)container.rows.get(i);

            if (y >= r.ypos && y < r.ypos + r.height) {
               // The current row moves before the selection changes, so in
               // MANDATORY_SINGLE_SELECTION setCurrentRow has already moved the selection.
               container.setCurrentRow(i);
               switch (container.selectionModel) {
                  case SINGLE_SELECTION:
                     int currentSelection = container.getSelectedRow();
                     if (currentSelection == i && r.selected) return false;
                     if (currentSelection != -1) {
                        container.selectRow(currentSelection, false);
                     }

                     container.selectRow(i, true);
                     break;
                  case MULTIPLE_SELECTION:
                     // With left Control held, the click toggles only this row.
                     if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
                        container.selectRow(i, !r.selected);
                     } else {
                        int currentSelection2 = container.getSelectedRow();
                        if (currentSelection2 == i && r.selected) return false;
                        if (currentSelection2 != -1) {
                           container.selectRow(currentSelection2, false);
                        }

                        container.selectRow(i, true);
                     }
                     break;
                  case MANDATORY_SINGLE_SELECTION:
                     container.setCurrentRow(i);
                     break;

               }

               return false;
            }
         }

         return false;
      }

      public boolean keyDown(Component src, int key) {
         ListBox container = ListBox.this;

         int row = container.getCurrentRow();
         switch (key) {
            case Keyboard.KEY_UP:
               if (row > 0) {
                  row--;
                  container.setCurrentRow(row); // this will clear up old selection if necessary
               }
               break;
            case Keyboard.KEY_DOWN:
               // Up and down stop at the first and last rows; other keys are ignored.
               if (row < container.rowCount() - 1) {
                  row++;
                  container.setCurrentRow(row); // this will clear up old selection if necessary
               }
               break;
         }
         return false;
      }

      public boolean keyTyped(Component src, int key) {
         return false;
      }

      public boolean keyUp(Component src, int key) {
         return false;
      }

      public boolean selectDown(Component src) {
         ListBox container = ListBox.this;

         // An empty list has no current row to select.
         if (container.rowCount() == 0) return false;
         Row r = (Row)container.rows.get(container.getCurrentRow());

         switch (container.selectionModel) {
            case SINGLE_SELECTION:
               int currentSelection = container.getSelectedRow();
               if (currentSelection == container.getCurrentRow()) return false;
               if (currentSelection != -1) container.selectRow(currentSelection, false);
               container.selectRow(container.getCurrentRow(), true);
               break;
            case MULTIPLE_SELECTION:
               if (Keyboard.isKeyDown(Keyboard.KEY_LCONTROL)) {
                  container.selectRow(container.getCurrentRow(), !r.selected);
               } else {
                  int currentSelection2 = container.getSelectedRow();
                  if (currentSelection2 == container.getCurrentRow())
                     return false;
                  if (currentSelection2 != -1)
                     container.selectRow(currentSelection2, false);
                  container.selectRow(container.getCurrentRow(), true);
               }
               break;
            case MANDATORY_SINGLE_SELECTION:
               break;
         }
         return false;
      }

      public boolean selected(Component src) {
         return false;
      }

      public boolean selectUp(Component src) {
         return false;
      }
   }

   /**
    * A CellRenderer returns a <code>Component</code> that is used to represent a line of data stored in the ListBox.  The component
    * does not need to be added as a child of the list.
    */
   public interface CellRenderer {
      Component getComponent(ListBox list, Object row, boolean selected, boolean focussed, Component renderer);
   }

   /** All the stored <code>Row</code> objects. */
   private final ArrayList rows = new ArrayList();

   /** The CellRenderer used by this ListBox. */
   private CellRenderer cellRenderer;

   private int selectionModel;

   /** Only one item may be selected at once. */
   public static final int SINGLE_SELECTION = 0;

   /** Multiple items may be selected at once, but nothing happens if the user fails to select an item. */
   public static final int MULTIPLE_SELECTION = 1;

   /** One item must always be selected, if not supplied the first item will automatically be selected. */
   public static final int MANDATORY_SINGLE_SELECTION = 2;

   private int currentRow;

   public ListBox() {
      this(new Object[0]);
   }

   /**
    * Constructor.
    *
    * @param data list contents
    */
   public ListBox(Object[] data) {
      insertRows(0, data);
      layout();

      EventHandler handler = new EventHandler();
      addMouseListener(handler);
      addKeyboardListener(handler);
      addSelectionListener(handler);
   }

   public void addRow(Object data) {
      insertRow(rows.size(), data);
   }

   public void insertRow(int index, Object data) {
      insertRows(index, new Object[] {data});

      // Only single inserts auto-select row 0 in MANDATORY_SINGLE_SELECTION; insertRows alone
      // never selects.
      if (selectionModel == MANDATORY_SINGLE_SELECTION && getSelectedRow() == -1) {
         selectRow(0, true);
      }
   }

   public void insertRows(int index, Object[] data) {
      int j = index;
      rows.ensureCapacity(data.length + index);
      for (int i = 0; i < data.length; i++) {
         // index advances so each row lands after the previous one. Afterwards it is one past the
         // last inserted row.
         rows.add(index++, new Row(data[i]));
      }

      // The event range is inclusive; an empty array fires with end one less than start.
      fireRowsInserted(j, index - 1);
      // Every row from j onward changes position, not just the new ones.
      invalidateRowHeightCache(j, index - 1);
   }

   public void deleteRows(int startIndex, int endIndex) {
      for (int i = startIndex; i <= endIndex; i++) {
         // Always removes at startIndex because later rows shift down, so this runs endIndex -
         // startIndex + 1 times. Both indices must be in range with startIndex <= endIndex.
         removeDependent(((Row)rows.remove(startIndex)).renderer);
      }
      rows.trimToSize();
      // The current row stays within the rows left, at 0 when none are.
      currentRow = Math.max(0, Math.min(currentRow, rows.size() - 1));

      // Runs before rowsDeleted fires, so listeners get the automatic rowSelected for row 0 first.
      if (selectionModel == MANDATORY_SINGLE_SELECTION && rows.size() > 0 && getSelectedRow() == -1) {
         selectRow(0, true);
      }

      invalidateRowPositionCache(startIndex);
      fireRowsDeleted(startIndex, endIndex);
   }

   public void deleteRow(Object data) {
      int i = indexOf(data);
      if (i == -1) return;
      deleteRows(i, i);
   }

   public int indexOf(Object data) {
      int n = rows.size();
      for (int i = 0; i < n; i++) {
         Object rowData = ((Row)rows.get(i)).data;
         // Null-safe equals match returning the first hit, so deleteRow removes only the first
         // equal row.
         if (rowData == null ? data == null : rowData.equals(data)) return i;
      }
      return -1;
   }

   public void clear() {
      // An empty list fires no event.
      if (rows.size() > 0) {
         deleteRows(0, rows.size() - 1);
      }
   }

   public void selectRow(int row, boolean select) {
      boolean oldSelected = ((Row)rows.get(row)).selected;
      // Setting the same state does nothing and fires nothing.
      if (oldSelected != select) {
         ((Row)rows.get(row)).selected = select;
         // Selection changes the rendered background, so the row's renderer is rebuilt and
         // remeasured.
         invalidateRowHeightCache(row, row);
         fireRowSelectedEvent(row, select);
      }
   }

   /**
    * Fires a row selected event to all registered <code>ListBoxListener</code>s.
    *
    * @param row index of the row that has been selected/deselected
    * @param selected true if this row has just become selected, false otherwise
    */
   protected final void fireRowSelectedEvent(int row, boolean selected) {
      // A null list means no listener was ever added.
      if (listListeners == null) return;

      int n = listListeners.size();
      for (int i = 0; i < n; i++) {
         ((ListBoxListener)listListeners.get(i)).rowSelected(this, row, selected);
      }
   }

   /**
    * Fires rows inserted events.
    *
    * @param start inclusive start index of rows inserted
    * @param end inclusive end index of rows inserted
    */
   protected final void fireRowsInserted(int start, int end) {
      if (listListeners == null) return;

      int n = listListeners.size();
      for (int i = 0; i < n; i++) {
         ((ListBoxListener)listListeners.get(i)).rowsInserted(this, start, end);
      }
   }

   /**
    * Fires rows deleted events.
    *
    * @param start inclusive start index of rows deleted
    * @param end inclusive end index of rows deleted
    */
   protected final void fireRowsDeleted(int start, int end) {
      if (listListeners == null) return;

      int n = listListeners.size();
      for (int i = 0; i < n; i++) {
         ((ListBoxListener)listListeners.get(i)).rowsDeleted(this, start, end);
      }
   }

   /**
    * Fires rows updated events.
    *
    * @param start inclusive start index of rows updated
    * @param end inclusive end index of rows updated
    */
   protected final void fireRowsUpdated(int start, int end) {
      if (listListeners == null) return;

      int n = listListeners.size();
      for (int i = 0; i < n; i++) {
         ((ListBoxListener)listListeners.get(i)).rowsUpdated(this, start, end);
      }
   }

   /**
    * Sets data at given index without invalidating all lines as in remove/insert.
    *
    * @param index target row to change
    * @param data data to replace situation with
    * @return replaced data
    */
   public Object setRow(int index, Object data) {
      Row r = ((Row)rows.get(index));
      Object oldData = r.data;
      r.data = data;
      // Only this row is remeasured; rows below it only get new positions.
      invalidateRowHeightCache(index, index);

      fireRowsUpdated(index, index);

      return oldData;
   }

   /**
    * Returns the index (from 0 to n) of the selected row, or -1 if none selected.  If MULTIPLE_SELECTION is set then this will return
    * the first row selected and only the first row selected.  If you need to get all the rows selected, call getSelectedRows instead.
    *
    * @return the selected row index, or -1 if none selected
    */
   public int getSelectedRow() {
      int n = rows.size();
      for (int i = 0; i < n; i++) {
         if (((Row)rows.get(i)).selected) return i;
      }
      return -1;
   }

   public int[] getSelectedRows() {
      int n = rows.size();

      // Sized for the worst case, then trimmed to count. No selection gives an empty array.
      int[] selectedRows = new int[n];
      int count = 0;
      for (int i = 0; i < n; i++) {
         if (((Row)rows.get(i)).selected) {
            selectedRows[count++] = i;
         }
      }

      int[] ret = new int[count];
      System.arraycopy(selectedRows, 0, ret, 0, count);

      return ret;
   }

   /**
    * Retrives a row from the list.
    *
    * @param index Index of row to retreive (0 based).
    * @return Object at this row, NOT a Component or Renderer.
    */
   public Object getRow(int index) {
      return ((Row)rows.get(index)).data;
   }

   /**
    * Returns the number of rows in this list.
    *
    * @return total number of rows.
    */
   public int rowCount() {
      return rows.size();
   }

   private void invalidateRowPositionCache(int index) {
      // invalidate all the positions below this row
      for (int i = index; i < rows.size(); i++) {
         ((Row)rows.get(i)).ypos = -1;
      }

      // The dirty range only widens until doLayout runs, and its end always tracks the last row.
      // Each position depends on all heights above it.
      if (!containsInvalidRows) {
         containsInvalidRows = true;
         firstInvalidRow = index;
      } else {
         firstInvalidRow = Math.min(firstInvalidRow, index);
      }
      lastInvalidRow = rows.size() - 1;

      invalidate(); // need to revalidate this component
   }

   private void invalidateRowHeightCache(int start, int end) {
      // Clamps end so a call with rows.size() - 1 on an empty list, or an end past the last row,
      // touches nothing; start is not clamped.
      end = Math.min(rows.size() - 1, end);

      // invalidate cached data
      for (int i = start; i <= end; i++) {
         Row r = (Row)rows.get(i);
         r.height = -1;
         // Dropping the renderer makes doLayout ask the cell renderer for a fresh component; the
         // dropped one stops being a dependent.
         removeDependent(r.renderer);
         r.renderer = null;
      }

      invalidateRowPositionCache(start);
   }


   protected void renderSelf() {
      for (int i = 0; i < rows.size(); i++) {
         Row r = (Row)rows.get(i);
         // Adding the list height turns the negative ypos into a bottom-up y. With heights 20 and
         // 30, row 0 draws at 30 and row 1 at 0. Every renderer must exist, so layout has to have
         // run since the last invalidation.
         r.renderer.setLocation(0, r.ypos + getHeight());
         r.renderer.render();
      }
   }

   public void doLayout() {
      super.doLayout();

      if (containsInvalidRows) {
         containsInvalidRows = false;

         int ypos = 0;
         // Width only grows: it starts at the current width and widens to the widest newly built
         // renderer.
         int w = getWidth();

         // invalidate from the earliest row, so first get the starting ypos
         if (firstInvalidRow > 0) {
            // Continues the running offset from the last row still valid.
            Row r = (Row)rows.get(firstInvalidRow - 1);
            ypos = r.ypos;
         }

         // invalidate rows forwards (upwards)
         for (int i = firstInvalidRow; i <= lastInvalidRow; i++) {
            Row r = (Row)rows.get(i);
            if (r.height == -1) {
               // height is invalid
               // get a new renderer
               r.renderer = getCellRenderer().getComponent(this, r.data, r.selected, i == currentRow, r.renderer);
               r.height = r.renderer.getHeight();
               w = Math.max(w, r.renderer.getWidth());
            }

            // Rows stack by subtracting heights, so ypos stays minus the total height so far.
            ypos -= r.height;

            if (r.ypos == -1) r.ypos = ypos;
         }

         // Height is the sum of all row heights; 20 + 30 gives 50.
         setSize(w, -ypos);
      }
   }

   /**
    * Retrieves the renderer for this list
    *
    * @return the CellRenderer
    */
   public CellRenderer getCellRenderer() {
      if (cellRenderer == null) {
         // The default renderer is created on first use.
         setCellRenderer(new DefaultCellRenderer());
      }
      return cellRenderer;
   }

   /**
    * Sets the renderer for this list
    *
    * @param cellRenderer the new renderer
    */
   public void setCellRenderer(CellRenderer cellRenderer) {
      // Passing the same renderer does nothing; a different one forces every row to be rebuilt.
      if (cellRenderer != this.cellRenderer) {
         this.cellRenderer = cellRenderer;
         invalidateRowHeightCache(0, rows.size() - 1);
      }
   }

   /**
    * Sets the selection model
    *
    * @param selectionModel one of SINGLE_SELECTION, MULTIPLE_SELECTION or MANDATORY_SINGLE_SELECTION
    */
   public void setSelectionModel(int selectionModel) {
      this.selectionModel = selectionModel;
      if (selectionModel == MANDATORY_SINGLE_SELECTION && rows.size() > 0 && getSelectedRow() == -1) {
         selectRow(0, true);
      }
   }

   public int getCurrentRow() {
      return currentRow;
   }

   public void setCurrentRow(int currentRow) {
      if (currentRow != this.currentRow) {
         // In this model the selection follows the current row.
         if (selectionModel == MANDATORY_SINGLE_SELECTION) {
            selectRow(getSelectedRow(), false);
         }

         // The old row is invalidated before currentRow changes and the new one after, so both
         // redraw with the right focus colour.
         invalidateRowHeightCache(this.currentRow, this.currentRow);
         this.currentRow = currentRow;
         invalidateRowHeightCache(this.currentRow, this.currentRow);

         if (selectionModel == MANDATORY_SINGLE_SELECTION) {
            selectRow(currentRow, true);
         }

         // Layout must run before reading ypos and renderer, which the invalidation just cleared.
         layout();

         Row r = (Row)rows.get(currentRow);

         // Same bottom-up y conversion as renderSelf.
         ensureVisible(new Rectangle(0, r.ypos + getHeight(), r.renderer.getWidth(), r.height));
      }
   }

   protected boolean doTick() {
      boolean ret = super.doTick();
      // Laying out every tick keeps renderers built for renderSelf.
      layout();
      return ret;
   }

   public String toString() {
      return new StringBuffer("BGList[").append(rows.size()).append(" rows").toString();
   }


   /**
    * Adds a new <code>ListBoxListener</code> to this <code>ListBox</code>.
    *
    * @param listener the listener
    */
   public void addListListener(ListBoxListener listener) {
      if (listListeners == null) {
         // Created on first add. Duplicates are allowed and each copy gets every event;
         // removeListListener drops one copy.
         listListeners = new ArrayList(1);
      }

      listListeners.add(listener);
   }

   /**
    * Removes an existing <code>ListBoxListener</code> from this <code>ListBox</code>.
    *
    * @param listener the listener
    */
   public void removeListListener(ListBoxListener listener) {
      if (listListeners != null) {
         listListeners.remove(listener);
      }
   }

   public int getHorizontalScrollNextPage(int vwidth, int xpos) {
      return super.getHorizontalScrollNextPage(vwidth, xpos);
   }

   public int getHorizontalScrollPrevPage(int vwidth, int xpos) {
      return super.getHorizontalScrollPrevPage(vwidth, xpos);
   }

   public int getVerticalScrollNextPage(int vheight, int ypos) {
      return super.getVerticalScrollNextPage(vheight, ypos);
   }

   public int getVerticalScrollPrevPage(int vheight, int ypos) {
      return super.getVerticalScrollPrevPage(vheight, ypos);
   }

}
