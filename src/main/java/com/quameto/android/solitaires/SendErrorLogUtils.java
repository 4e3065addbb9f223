/*
 * Collects the device log into a text file under the app cache, zips it, and opens an email
 * composer with the zip attached. sendLog runs these steps in that order. The dump happens only
 * when external storage reports mounted, but zipping and mailing run either way and use whatever
 * alllogs.txt already exists. If that file is absent, zipFile throws an IOException out of
 * sendLog.
 */
package com.quameto.android.solitaires;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SendErrorLogUtils {
	
	/**
	 * Packs a single file into a zip archive.
	 */
	private static void zipFile(String srcFile, String destFile) throws IOException {
        int BUFFER_SIZE = 8192;
        BufferedInputStream origin = null;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destFile)));
        try {
            byte data[] = new byte[BUFFER_SIZE];
            
            FileInputStream fi = new FileInputStream(srcFile);
            origin = new BufferedInputStream(fi, BUFFER_SIZE);
            try {
                // The entry is named after the last path segment, so
                // .../GameCrashReport/alllogs.txt becomes alllogs.txt. With no slash, lastIndexOf
                // gives -1 and the whole string is used.
                ZipEntry entry = new ZipEntry(srcFile.substring(srcFile.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;
                
                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
            }
            finally {
                // The inner finally closes the input and the outer one the archive, so both close
                // even when reading fails.
                origin.close();
            }
        }
        finally {
            out.close();
        }
    }
	
	private static void SendErrorMail(Context _context, String ErrorContent) {
		PackageManager pm = _context.getPackageManager();
		PackageInfo pi;
		String VersionName = "";
		String PackageName = "";
		try {
			// If the package lookup fails, name and version stay empty in the subject and body.
			pi = pm.getPackageInfo(_context.getPackageName(), 0);
			VersionName = pi.versionName;
			PackageName = pi.packageName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		String mailId = "support@mail.example";
		
		String ReturnVal = "\n";
		ReturnVal += "Model" + " : " + Build.MODEL;
		ReturnVal += "\n";
		ReturnVal += "Android Version" + " : " + Build.VERSION.RELEASE;
		ReturnVal += "\n";
		
		// A mailto URI with ACTION_SENDTO offers only apps that handle mailto links.
		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", mailId, null));
		
		String subject = "Android " + PackageName + " V" + VersionName + " Logs";
		String body = PackageName + " V" + VersionName + ReturnVal + "\n";
		
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		
		// getUriForFile throws IllegalArgumentException unless a FileProvider is declared for this
		// authority with paths covering the cache subfolder.
		Uri log = FileProvider.getUriForFile(_context, _context.getPackageName() + ".logs", new File(ErrorContent));
		sendIntent.putExtra(Intent.EXTRA_STREAM, log);
		// Putting the URI in the clip data lets FLAG_GRANT_READ_URI_PERMISSION cover it, so the
		// mail app can read the attachment.
		sendIntent.setClipData(ClipData.newRawUri("", log));
		
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		
		_context.startActivity(sendIntent);
		return;
	}

	public static void sendLog(Context _context) throws IOException {
		
		// The trailing slash lets file names be appended directly.
		String sdPath = _context.getCacheDir().getAbsolutePath() + "/" + "GameCrashReport/";
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File dirs = new File(sdPath);
				boolean exists = dirs.exists();
				if (!exists) {
					
					File Temp = new File(sdPath);
					Temp.mkdirs();
				}
				
				String cmd = "logcat -d > " + sdPath + "alllogs.txt";
				
				File file = new File(sdPath + "alllogs.txt");
				if (!file.exists()) {
					file.createNewFile();
				}
				String command = "logcat -d";
				
				// logcat -d prints the current buffer and exits, so the read loop reaches end of
				// stream.
				Process mLogcatProc = Runtime.getRuntime().exec(command);
				BufferedReader reader = new BufferedReader(new InputStreamReader(mLogcatProc.getInputStream()));
				FileWriter fw = new FileWriter(file.getAbsoluteFile());
				BufferedWriter bw = new BufferedWriter(fw);
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						bw.write(line);
						bw.write("\n\r");
					}
				}
				finally {
					// Closing the writer flushes the file, and the process is destroyed even if
					// reading fails.
					bw.close();
					reader.close();
					mLogcatProc.destroy();
				}
			}
			catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		String fileName = sdPath + "alllogs.txt";
		String outName = sdPath + "alllogs.zip";
		
		zipFile(fileName, outName);
		
		SendErrorMail(_context, outName);
	}
}
