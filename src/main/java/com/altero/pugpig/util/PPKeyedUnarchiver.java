/*
 * Saves one object graph to a file path with Java serialization and reads it back. Failures are
 * reported as false or null rather than thrown. Every object in the graph must be Serializable for
 * archiving to succeed.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class PPKeyedUnarchiver
{
	public static boolean archiveRootObject(Object rootObject, String path)
	{
		try
		{
			OutputStream file = new FileOutputStream(path);
			OutputStream buffer = new BufferedOutputStream(file, 8 * 1024);
			ObjectOutputStream output = new ObjectOutputStream(buffer);
			output.writeObject(rootObject);
			// Closing flushes the 8 KB buffer; output still in the buffer is not written to the
			// file until then.
			output.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static Object unarchiveObjectWithFile(String path)
	{
		try
		{
			InputStream file = new FileInputStream(path);
			InputStream buffer = new BufferedInputStream(file);
			ObjectInputStream input = new ObjectInputStream(buffer);
			Object result = input.readObject();
			input.close();
			return result;
		}
		catch (Exception e)
		{
			// A missing file, corrupt data or an unknown class all return null, the same value as
			// an archived null.
			return null;
		}
	}
}
