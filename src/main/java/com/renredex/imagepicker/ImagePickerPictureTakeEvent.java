/*
 * Event object pairing a captured picture's path with the id of the caller that requested it.
 */
package com.renredex.imagepicker;

public class ImagePickerPictureTakeEvent {

    public String pic_path;
    public String cur_caller_id;

    public ImagePickerPictureTakeEvent(String _pic_path,String _cur_caller_id){
        pic_path = _pic_path;
        cur_caller_id = _cur_caller_id;
    }
}
