/*
 * Carries per-message metadata as a mera_info element in the jabber:client namespace, attached to
 * outgoing chat messages and read back from incoming ones. toXML writes session_id, msg_type and
 * timestamp on every element and each optional attribute only when its value is non-null,
 * HTML-escaping every value it writes.
 */
package im.mera.meraim_android.IMArch;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.ExtensionElement;

class wm_MeraInfoExtension implements ExtensionElement
{
    public String session_id;

    public String sender_name;
    public String sender_avatar;

    public String msg_type;     // text, data, system, system_v2
    public String at_uuids;
    public String at_session;

    public String data;
    public String data_key;
    public String data_type;

    /**
     * processMessage reads these three only for system_v2 messages.
     */
    public String value1;
    public String value2;
    public String sysmsg_type;

    public String timestamp;

    public String getNamespace()
    {
        return "jabber:client";
    }

    public String getElementName()
    {
        return "mera_info";
    }

    public CharSequence toXML()
    {
        String sender_avatar_str = "";
        if(this.sender_avatar != null)
            sender_avatar_str = " sender_avatar=\"" + TextUtils.htmlEncode(this.sender_avatar) + "\" ";

        String sender_name_str = "";
        if(this.sender_name != null)
            sender_name_str = " sender_name=\"" + TextUtils.htmlEncode(this.sender_name) + "\" ";

        String at_uuids_str = "";
        if(this.at_uuids != null)
            at_uuids_str = " at_uuids=\"" + TextUtils.htmlEncode(this.at_uuids) + "\" ";

        String at_session_str = "";
        if(this.at_session != null)
            at_session_str = " at_session=\"" + TextUtils.htmlEncode(this.at_session) + "\" ";

        String data_str = "";
        if(this.data != null)
            data_str = " data=\"" + TextUtils.htmlEncode(this.data) + "\" ";

        String data_key_str = "";
        if(this.data_key != null)
            data_key_str = " data_key=\"" + TextUtils.htmlEncode(this.data_key) + "\" ";

        String data_type_str = "";
        if(this.data_type != null)
            data_type_str = " data_type=\"" + TextUtils.htmlEncode(this.data_type) + "\" ";

        // String.valueOf turns a null required field into the text "null" instead of leaving the
        // attribute out; the spaces around each optional fragment keep the attributes separated.
        return "<" + this.getElementName() + " session_id=\"" + TextUtils.htmlEncode(String.valueOf(this.session_id)) + "\" msg_type=\"" + TextUtils.htmlEncode(String.valueOf(this.msg_type)) + "\" timestamp=\"" + TextUtils.htmlEncode(String.valueOf(this.timestamp)) + "\"" + sender_name_str + sender_avatar_str + at_uuids_str + at_session_str + data_str + data_key_str + data_type_str + "/>";
    }

}
