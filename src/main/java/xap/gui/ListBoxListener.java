package xap.gui;

/**
 * Listener for ListBox events.
 *
 */
public interface ListBoxListener {

   /**
    * Informs the listener that a change in selection has been performed.
    *
    * @param source the source of the event
    * @param row the row a change in selection has been applied to
    * @param selected if false the row was deselected, otherwise the row was selected
    */
   public void rowSelected(ListBox source, int row, boolean selected);


   /**
    * Informs the listener that rows have been inserted.
    *
    * @param source the source of the event
    * @param startIndex inclusive start index of rows inserted
    * @param endIndex inclusive end index of rows inserted
    */
   public void rowsInserted(ListBox source, int startIndex, int endIndex);


   /**
    * Informs the listener that rows have been deleted.
    *
    * @param source the source of the event
    * @param startIndex inclusive start index of rows deleted
    * @param endIndex inclusive end index of rows deleted
    */
   public void rowsDeleted(ListBox source, int startIndex, int endIndex);

   /**
    * Informs the listener that rows have been updated.
    *
    * @param source the source of the event
    * @param startIndex inclusive start index of rows updated
    * @param endIndex inclusive end index of rows updated
    */
   public void rowsUpdated(ListBox source, int startIndex, int endIndex);

}
