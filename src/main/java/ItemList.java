/**
 * Keeps sprites in a fixed-capacity array, in order, with size counting the used slots from the
 * front. Insert and remove shift the tail to keep the array gap-free, and remove and clear null
 * the freed slots.
 */
public class ItemList {

   public Sprite2[] items;
   public int size;

   public ItemList(int capacity) {
      items = new Sprite2[capacity];
   }

   public Sprite2 get(int index) {
      return items[index];
   }

   public void insert(Sprite2 sprite, int index) {

      // Moves items[index..size-1] one slot right, so size 3 with an insert at 1 moves slots 1 and
      // 2 to slots 2 and 3; the array needs room for one more.
      System.arraycopy(items, index, items, index + 1, size - index);
      items[index] = sprite;

      size++;
   }

   public void add(Sprite2 sprite) {
      items[size++] = sprite;
   }

   public boolean remove(Sprite2 sprite) {

      // Matches by reference, searching from the end, so the last occurrence goes.
      for (int i = size - 1; i >= 0; i--) {
         if (sprite == items[i]) {
            System.arraycopy(items, i + 1, items, i, size - i - 1);
            size--;
            // Nulls the now-unused last slot after the left shift.
            items[size] = null;
            return true;
         }
      }
      return false;
   }

   public void clear() {
      for (int i = size; i-- != 0;) {
         items[i] = null;
      }
      size = 0;
   }
}
