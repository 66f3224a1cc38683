/*
 * Builds a wm_MeraInfoExtension from an embedded extension element once Smack's
 * EmbeddedExtensionProvider has parsed it and handed over the element's attributes.
 * createReturnExtension copies thirteen string attributes into the fields of the same names and
 * returns the new object. It ignores the element's name, its namespace and any child content.
 */
package im.mera.meraim_android.IMArch;

import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;

class wm_MeraInfoExtensionProvider extends EmbeddedExtensionProvider {

    protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace, Map attributeMap, List content)
    {
        wm_MeraInfoExtension ext = new wm_MeraInfoExtension();
        // An attribute the element lacks leaves its field null, as Map.get returns null for an
        // absent key.
        ext.session_id = (String)attributeMap.get("session_id");
        ext.sender_name = (String)attributeMap.get("sender_name");
        ext.sender_avatar = (String)attributeMap.get("sender_avatar");
        ext.timestamp = (String)attributeMap.get("timestamp");
        ext.msg_type = (String)attributeMap.get("msg_type");
        ext.at_uuids = (String)attributeMap.get("at_uuids");
        ext.at_session = (String)attributeMap.get("at_session");
        ext.data = (String)attributeMap.get("data");
        ext.data_key = (String)attributeMap.get("data_key");
        ext.data_type = (String)attributeMap.get("data_type");
        ext.value1 = (String)attributeMap.get("value1");
        ext.value2 = (String)attributeMap.get("value2");
        ext.sysmsg_type = (String)attributeMap.get("sysmsg_type");

        return ext;
    }

}
