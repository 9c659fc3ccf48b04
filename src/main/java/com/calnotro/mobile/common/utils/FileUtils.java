/*
 * Creates an empty file named by a random UUID plus the given extension inside path, such as
 * "<uuid>.jpg" for "jpg".
 */
package com.calnotro.mobile.common.utils;

import java.io.File;
import java.util.UUID;

public class FileUtils {

	 public static File createTempFile(String ext, File path)
	    {
	        File ret = null;
	        UUID uid = UUID.randomUUID();
	        String fName = uid.toString() + "." + ext;
	        ret = new File(path, fName);
	        try
	        {
	        	// A failed create is only printed; the File is returned either way.
	        	ret.createNewFile();
	        }
	        catch (Exception ex)
	        {
	        	ex.printStackTrace();
	        }
	        return ret;
	    }
}
