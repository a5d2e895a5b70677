/* Stand-in for the host platform (kd.bos.*): the ORM; ids come from the store's one counter. */
package kd.bos.orm;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityNumber, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
