/*
 * Pairs a selected value of any type with a flag marking it as a group.
 */
package im.mera.meraim_android.Classes;

public class wm_MemberSelectorEvent {

    public Object value;
    public boolean is_group = false;

    public wm_MemberSelectorEvent(Object _value, boolean _is_group){
        value = _value;
        is_group = _is_group;
    }
}
