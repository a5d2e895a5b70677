// Stand-in for the host platform (kd.bos.*): raised after a field value changed.
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {

    private final String propertyKey;
    private final ChangeSetElem[] changeSet;

    public PropertyChangedArgs(String propertyKey, ChangeSetElem... changeSet) {
        this.propertyKey = propertyKey;
        this.changeSet = changeSet;
    }

    public ChangeSetElem[] getChangeSet() {
        return changeSet;
    }
}
