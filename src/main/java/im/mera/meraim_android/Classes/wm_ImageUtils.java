/*
 * Decodes, scales, re-encodes and draws bitmaps. Byte data decodes to RGB_565 bitmaps. The reduce
 * routines map a level number to a longest-side limit and a JPEG quality, scale down keeping the
 * aspect ratio, and encode as PNG or JPEG. A name is hashed to one of eight indexes that select a
 * matching color or drawable. Further helpers crop to a circle, draw a letter tile, read EXIF
 * rotation and rotate a bitmap.
 */
package im.mera.meraim_android.Classes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;

import im.mera.meraim_android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class wm_ImageUtils {

	/*************************************************************************************************************
	 * 		Image handling
	 *************************************************************************************************************/
    private static BitmapFactory.Options m_opt = new BitmapFactory.Options();

	 public static Bitmap image_from_data(byte[] _data)	{
		 Bitmap r = null;
		 if (_data != null && _data.length != 0)	{
			 m_opt.inDither = true;
			 // RGB_565 stores two bytes per pixel with no alpha channel, so transparent areas
			 // decode as opaque.
			 m_opt.inPreferredConfig = Bitmap.Config.RGB_565;
             r = android.graphics.BitmapFactory.decodeByteArray( _data, 0, _data.length, m_opt);
		 }
		 return r;
	 }
	 public static Bitmap image_from_data(byte[] _data, int size_w, int size_h)	{
		 Bitmap r = null;
		 if (_data != null && _data.length != 0)	{            
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDither = true;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			// outWidth and outHeight are fields the decoder fills in, so the full image is still
			// decoded at its own size; the exact target size comes from the image_from_image call
			// below.
			opt.outHeight = size_h;
			opt.outWidth = size_w;
			opt.inJustDecodeBounds = false;
	            
			r = image_from_image(android.graphics.BitmapFactory.decodeByteArray( _data, 0, _data.length, opt), size_w, size_h);
		 }
		 return r;
	 }
	 /**
	  * Null in gives null out. Otherwise the filtered scale stretches to exactly size_w by size_h,
	  * so the aspect ratio changes unless the caller passes matching proportions.
	  */
	 public static Bitmap image_from_image(Bitmap bitmap, int size_w, int size_h)	{
		 if (bitmap == null)	{
			 return null;
		 } else	{
			return Bitmap.createScaledBitmap(bitmap, size_w, size_h, true);
		 }
	 }
	 /**
	  * Null or empty input, or data that does not decode, returns null.
	  */
	 public static byte[] resize_image_data_to_png(byte[] _data, int size_w, int size_h)	{
		 byte[] r = null;
		 if (_data != null && _data.length != 0)	{
			 Bitmap b = image_from_data(_data, size_w, size_h);
			 if (b != null)	{
				 ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
				 // The scaled bitmap belongs to this method, so it is recycled right after
				 // encoding; the quality value has no effect on lossless PNG.
				 b.compress(Bitmap.CompressFormat.PNG,100,byteArrayOS);
				 b.recycle();
				 r = byteArrayOS.toByteArray();
			 }
		 }
		 return r;
	 }
	 public static byte[] image_to_png(Bitmap _image) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		_image.compress(Bitmap.CompressFormat.PNG, 100, bs);
		return bs.toByteArray();
	 }

	 public static byte[] reduce_image_with_image(Bitmap image, boolean for_png, int level)	{
		byte[] r;	// level 1 keeps the full size, the other levels limit the longer side
		// w is the longer side, the one each level's limit applies to.
		int w = (image.getWidth() > image.getHeight())?image.getWidth():image.getHeight();
		int limit_w;
		int q;
		// Levels outside 1 to 7 fall back to the level 3 values. Level 1 sets the limit to w, so
		// it never scales and encodes at quality 100.
		if (level == 1) {limit_w = w; q = 100;}			else 
		if (level == 2) {limit_w = 1280; q = 90;}		else 
		if (level == 3) {limit_w = 640; q = 80;}		else
		if (level == 4) {limit_w = 1280; q = 60;}		else
		if (level == 5) {limit_w = 320; q = 80;}		else 	//thumbnail
		if (level == 6) {limit_w = 54; q = 30;}			else //smallest check size
		if (level == 7) {limit_w = 144; q = 80;}		else		//smallest thumbnail size
		{limit_w = 640; q = 80;}

		// An image within the limit is only re-encoded, never enlarged.
		if (w > limit_w)	{
			int new_width, new_height;
			if (image.getWidth() > image.getHeight())	{
				new_width = limit_w;
				// Integer division truncates: 2000x1000 at level 3 gives 640 by 640*1000/2000 =
				// 320.
				new_height = new_width * image.getHeight() / image.getWidth();
			} else 	{
				new_height = limit_w;
				new_width = new_height * image.getWidth() / image.getHeight();
			}
			// Except at levels 6 and 7, the width is kept at 320 or more. Example: 1000x3000 at
			// level 5 first gives 106x320; since the original width 1000 is at least 320, it
			// becomes 320x960. An input narrower than 320 keeps its original size.
			if (level != 6 && level != 7 && new_width < 320)	{
				if (image.getWidth() < 320)	{
					new_width = image.getWidth();
					new_height = image.getHeight();	
				} else {
					new_width = 320;
					new_height = new_width * image.getHeight() / image.getWidth();
				}
			}
			// When the floor restored either original dimension there is nothing to scale, so the
			// input is encoded directly; it is not recycled because the caller owns it.
			if (image.getWidth() == new_width || image.getHeight() == new_height)	{	//Nothing to do 
				 ByteArrayOutputStream stream = new ByteArrayOutputStream();
				 if (for_png)	{
					 image.compress(Bitmap.CompressFormat.PNG,100,stream);
				 } else	{
					 image.compress(Bitmap.CompressFormat.JPEG, q, stream); //smaller
				 }
				 r = stream.toByteArray();
			} else {
				Bitmap bitmap = image_from_image(image, new_width, new_height);
				 ByteArrayOutputStream stream = new ByteArrayOutputStream();
				 if (for_png)	{
					 bitmap.compress(Bitmap.CompressFormat.PNG,100,stream);
				 } else 	{
					 bitmap.compress(Bitmap.CompressFormat.JPEG, q, stream); //smaller
				 }
				 // Only the scaled copy is recycled; the input bitmap stays with the caller.
				 bitmap.recycle();
				 r = stream.toByteArray();
			}
		} else	{						//Nothing to do 
			 ByteArrayOutputStream stream = new ByteArrayOutputStream();
		 	 if (for_png)	{
				 image.compress(Bitmap.CompressFormat.PNG,100,stream);
			 } else 	{
				 image.compress(Bitmap.CompressFormat.JPEG, q, stream);
			 }
			 r = stream.toByteArray();
		}
		return r;
	 }

	 /**
	  * Level 1 returns the same array, and null or empty data, or data that does not decode, is
	  * returned as given. The level table and scaling rules duplicate reduce_image_with_image, so
	  * change both together.
	  */
	 public static byte[] reduce_image_with_data(byte[] data, boolean for_png, int level) {
		 byte[] r = data;
		 // level 1 keeps the data unchanged, the other levels limit the longer side
		 if (level != 1)	{
			 if (data != null && data.length != 0)	{     
               		// Decoding uses the shared RGB_565 options; data the decoder cannot read
               		// returns the input array unchanged.
               		Bitmap image = image_from_data(data);
               		if (image == null)	{
               			return r;
               		}
               		int w = (image.getWidth() > image.getHeight())?image.getWidth():image.getHeight();
               		int limit_w;
               		int q;
            		if (level == 1) {limit_w = w; q = 100;}			else 
            		if (level == 2) {limit_w = 1280; q = 90;}		else 
            		if (level == 3) {limit_w = 640; q = 80;}		else
            		if (level == 4) {limit_w = 1280; q = 60;}		else
            		if (level == 5) {limit_w = 320; q = 80;}		else 	//thumbnail
            		if (level == 6) {limit_w = 54; q = 30;}			else //smallest check size
            		if (level == 7) {limit_w = 144; q = 80;}		else		//smallest thumbnail size
            			{limit_w = 640; q = 80;}

    				// Same sizing rules as reduce_image_with_image, but without its equal-size
    				// shortcut: after the width floor the bitmap always goes through
    				// image_from_image before encoding.
    				if (w > limit_w)	{
    					int new_width, new_height;
    					if (image.getWidth() > image.getHeight())	{
    						new_width = limit_w;
    						new_height = new_width * image.getHeight() / image.getWidth();
    					} else 	{
    						new_height = limit_w;
    						new_width = new_height * image.getWidth() / image.getHeight();
    					}
    					if (level != 6 && level != 7 && new_width < 320)	{
    						if (image.getWidth() < 320)	{
    							new_width = image.getWidth();
    							new_height = image.getHeight();	
    						} else {
    							new_width = 320;
    							new_height = new_width * image.getHeight() / image.getWidth();
    						}
    					}
    					image = image_from_image(image, new_width, new_height);
					    ByteArrayOutputStream stream = new ByteArrayOutputStream();
						if (for_png)	{
							image.compress(Bitmap.CompressFormat.PNG,100,stream);
						} else	{
							image.compress(Bitmap.CompressFormat.JPEG, q, stream); //smaller
						}
						image.recycle();
						r = stream.toByteArray();
    				} else	{
    					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					    if (for_png)	{
							image.compress(Bitmap.CompressFormat.PNG,100,stream);
						} else 	{
							image.compress(Bitmap.CompressFormat.JPEG, q, stream);
						}
    					r = stream.toByteArray();
    				}
               }             
		 }
		 return r;
	 }

	 public static byte[] reduce_image_with_data(byte[] data, int level) {
		 byte[] r = data;
		 if (level != 1)	{
			 if (data != null && data.length != 0)	{           
               // The output format follows the input: data starting with the PNG signature is
               // re-encoded as PNG, anything else as JPEG at the level's quality.
               r = reduce_image_with_data(data, is_png_data(data), level);
			 }
		 }
		 return r;
	 }

     /**
      * Sums the characters of wm_APICaller.md5(name) and of the name itself, then takes the total
      * mod 8, giving 0 to 7. The result depends only on the name, so a given name always gets the
      * same index. Null is hashed as an empty string. Long sums keep long names from overflowing.
      */
     private static int __get_color_index_for_a_name(String _name) {
         if (_name == null)	{
             _name = "";
         }
         String md5_name = wm_APICaller.md5(_name);
         long c = 0;
         for (int i=0; i<md5_name.length(); i++)	{
             c += (int)md5_name.charAt(i);
         }
         long d = 0;
         for (int i=0; i<_name.length(); i++)	{
             d += (int)_name.charAt(i);
         }
         int r = (int)((c+d)%8);
         return r;
     }
     /**
      * Uses the same index as get_drawable_for_a_name, so index i picks the i-th color here and
      * the drawable numbered i+1 there.
      */
     public static int get_color_for_a_name(String _name) {
         int r;
         int idx = __get_color_index_for_a_name(_name);
         if (idx == 0)	{
             r = Color.parseColor("#59A2BE");
         } else
             if (idx == 1)	{
                 r = Color.parseColor("#67BF74");
             } else
                 if (idx == 2)	{
                     r = Color.parseColor("#F58559");
                 } else
                     if (idx == 3)	{
                         r = Color.parseColor("#F16364");
                     } else
                         if (idx == 4)	{
                             r = Color.parseColor("#AD62A7");
                         } else
                             if (idx == 5)	{
                                 r = Color.parseColor("#F58559");
                             } else
                                 if (idx == 6)	{
                                     r = Color.parseColor("#E4C62E");
                                 } else {
                                     r = Color.parseColor("#3498DB");
                                 }
         return r;
     }

     public static int get_drawable_for_a_name(String _name) {
         int r;
         int idx = __get_color_index_for_a_name(_name);
         if (idx == 0)	{
             r = R.drawable.wm_picture_title_color1;
         } else
             if (idx == 1)	{
                 r = R.drawable.wm_picture_title_color2;
             } else
                 if (idx == 2)	{
                     r = R.drawable.wm_picture_title_color3;
                 } else
                     if (idx == 3)	{
                         r = R.drawable.wm_picture_title_color4;
                     } else
                         if (idx == 4)	{
                             r = R.drawable.wm_picture_title_color5;
                         } else
                             if (idx == 5)	{
                                 r = R.drawable.wm_picture_title_color6;
                             } else
                                 if (idx == 6)	{
                                     r = R.drawable.wm_picture_title_color7;
                                 } else {
                                     r = R.drawable.wm_picture_title_color8;
                                 }
         return r;
     }

	 public static Bitmap rounded_image(Bitmap _image, boolean _with_frame) {
		 // The circle is centred with a radius of half the width, so a square input becomes a full
		 // disc. SRC_IN then keeps the image's pixels only where the circle was painted, leaving
		 // the rest of the ARGB_8888 output transparent; the paint color matters only for its
		 // alpha.
		 Bitmap output = Bitmap.createBitmap(_image.getWidth(), _image.getHeight(), Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(output);
		 final Paint paint = new Paint();
		 final Rect rect = new Rect(0, 0, _image.getWidth(), _image.getHeight());

		 paint.setAntiAlias(true);

		 canvas.drawARGB(0, 0, 0, 0);
		 paint.setColor(0xFF424242);        
		 canvas.drawCircle(_image.getWidth() / 2, _image.getHeight() / 2, _image.getWidth() / 2, paint);
		 paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		 canvas.drawBitmap(_image, rect, rect, paint);
		 
		 return output;
	 }

	 public static boolean is_png_data(byte[] data)	{
		 boolean r = false;
		 // Checks the first four bytes of the PNG signature, 0x89 followed by the letters P, N and
		 // G; input of four bytes or fewer is reported as not PNG.
		 if ((data != null) && data.length > 4)	{
			 if ( (data[0] == (byte) 0x89) && (data[1] == 0x50)
					 &&(data[2] == 0x4e) && (data[3] == 0x47) )	{
				 r = true;
			 }
			 
		 }
		 return r;
	 }
	 
	 /**
	  * Draws the uppercased first character centred on the color; an empty _letter (a group with no
	  * title) leaves the color alone. Drawing fully transparent ARGB over the color leaves the color
	  * unchanged.
	  */
	 public static Bitmap image_by_letter(String _letter, int _size, int _color) {
		 Bitmap output = Bitmap.createBitmap(_size, _size, Bitmap.Config.ARGB_8888);
		 Canvas canvas = new Canvas(output);
		 final Paint paint = new Paint();

		 paint.setAntiAlias(true);
		 
		 canvas.drawColor(_color);
		 canvas.drawARGB(0, 0, 0, 0);
		 paint.setColor(0xFFFFFFFF);
		 paint.setTextAlign(Paint.Align.CENTER);
		 // Text size and baseline scale with the tile: at _size 160 the text is 100 pixels, its
		 // baseline sits at y 114, and it is centred horizontally at x 80.
		 paint.setTextSize(_size / 1.6f);
		 
		 canvas.drawText(_letter.length() > 0 ? _letter.substring(0, 1).toUpperCase() : "", _size / 2, _size * 0.7125f, paint);
		 return output;
	 }

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 clockwise degrees. Normal, mirrored and
	 * transposed orientations, a missing tag, and files that cannot be read all give 0.
	 */
	public static int read_image_degree(String _path) {
		int r = 0;
		try {
			ExifInterface exif = new ExifInterface(_path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					r = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					r = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					r = 270;
					break;
				default:
					break;
			}		    
		} catch (IOException e) {
			e.printStackTrace();
		}
		return r;
	}


	/**
	 * Rotates the whole bitmap, with filtering, into a new bitmap; at 90 or 270 degrees width and
	 * height swap, so 400x300 becomes 300x400.
	 */
	public static Bitmap rotating_image(Bitmap _bitmap, int _degree) {
		Matrix matrix = new Matrix();
		matrix.postRotate(_degree);
		return Bitmap.createBitmap(_bitmap, 0, 0, _bitmap.getWidth(), _bitmap.getHeight(), matrix, true);
	}    

}
