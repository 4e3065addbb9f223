/*
 * Static helpers shared by the card games: turning drawables into bitmaps, packing bytes as gzip
 * plus URL-safe Base64 and back, building URL-encoded query strings from key/value pairs, deleting
 * and unzipping files in the app's internal files directory, posting JSON over HTTPS with
 * per-attempt timeouts, opening store or web links with a fallback, and mapping the installer
 * package to a store suffix. The file helpers, getStoreName and the toast helper take no Context
 * and fetch the application context from CardGameApplication.getAppContext(). gzipThenEncodeBase64
 * and decodeBase64ThenUngzip are inverses of each other.
 */
package com.quameto.android.solitaires;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;

import androidx.core.util.Pair;

import com.adwhirl.util.AdWhirlUtil;
import com.adwhirl.util.AdWhirlUtil.NonFatalError;
import com.quameto.android.russiancell.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpRetryException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class Utils
{
    /**
     * Suffixes returned by getStoreName; the empty STORE_ID_NONE stands for an unknown installer
     * or one that is not among the four listed stores.
     */
    static final String STORE_ID_NONE = "";
    static final String STORE_ID_GP   = ".gplay";
    static final String STORE_ID_AMZ  = ".amzn";
    static final String STORE_ID_HUAW = ".huaw";
    static final String STORE_ID_SMNG = ".smng";

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    static Bitmap drawableToBitmap( Drawable drawable )
    {
        // A BitmapDrawable that already holds a bitmap hands back the drawable's own bitmap object
        // rather than a copy.
        if( drawable instanceof BitmapDrawable && ( (BitmapDrawable)drawable ).getBitmap() != null )
            return ( (BitmapDrawable)drawable ).getBitmap();
        Bitmap bitmap = null;
        // Drawables with no intrinsic size, such as a plain color that reports -1, are rendered
        // into a 1x1 bitmap; otherwise the bitmap matches the intrinsic width and height.
        if( drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 )
            bitmap = Bitmap.createBitmap( 1, 1, Bitmap.Config.ARGB_8888 ); // Single color bitmap will be created of 1x1 pixel
        else
            bitmap = Bitmap.createBitmap( drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888 );

        Canvas canvas = new Canvas( bitmap );
        // Stretching the bounds to the canvas makes the drawable fill the new bitmap, and as a
        // side effect it changes the bounds of the caller's drawable.
        drawable.setBounds( 0, 0, canvas.getWidth(), canvas.getHeight() );
        drawable.draw( canvas );
        return bitmap;
    }

    /**
     * The buffer size equals the input length, so an empty array makes the GZIPInputStream
     * constructor throw IllegalArgumentException, and bytes that are not gzip data fail with an
     * IOException.
     */
    private static byte[] ungzipBytes( byte[] byteArr ) throws IOException
    {
        try( GZIPInputStream inputStream = new GZIPInputStream( new ByteArrayInputStream( byteArr ), byteArr.length ) )
        {
            return AdWhirlUtil.streamToByteArray( inputStream );
        }
    }

    /**
     * As in ungzipBytes, an empty input gives a buffer size of 0, which GZIPOutputStream rejects
     * with IllegalArgumentException.
     */
    private static byte[] gzipBytes( byte[] byteArr ) throws IOException
    {
        try( ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
             GZIPOutputStream gzipStream = new GZIPOutputStream( outputStream, byteArr.length ) )
        {
            gzipStream.write( byteArr );
            // finish() writes the remaining deflated data and the gzip trailer; without it
            // toByteArray() would run before try-with-resources closes the streams and return a
            // truncated archive.
            gzipStream.finish();
            return outputStream.toByteArray();
        }
    }

    /**
     * The output is one line (NO_WRAP) using '-' and '_' instead of '+' and '/', so it can sit in
     * a URL or JSON string without further escaping.
     */
    static String gzipThenEncodeBase64( byte[] byteArr ) throws IOException
    {
        return Base64.encodeToString( gzipBytes( byteArr ), Base64.NO_WRAP | Base64.URL_SAFE );
    }

    /**
     * Decodes with the same URL_SAFE alphabet that gzipThenEncodeBase64 uses; malformed Base64
     * makes Base64.decode throw IllegalArgumentException before any decompression.
     */
    static byte[] decodeBase64ThenUngzip( String data ) throws IOException
    {
        return ungzipBytes( Base64.decode( data, Base64.URL_SAFE ) );
    }

    /**
     * Joins pairs as key=value separated by '&', URL-encoding only the values in UTF-8; for
     * example [("a", 1), ("b", null), ("c", "x y")] gives "a=1&c=x+y". Pairs with a null key or
     * value are left out, and an empty list gives an empty string.
     */
    static String pairsToString( List<Pair<String, Object>> listOfPairs )
            throws UnsupportedEncodingException
    {
        // Convert pairs to string
        boolean shouldCollectReport = false;
        // '&' is added only before the second and later included pairs, so a skipped leading pair
        // never leaves a stray separator at the front.
        boolean firstPass = true;
        StringBuilder messageToReport = new StringBuilder();
        for( Pair<String, Object> aPair : listOfPairs )
        {
            if( aPair.first != null && aPair.second != null )
            {
                if( !firstPass )
                    messageToReport.append( "&" );
                else
                    firstPass = false;

                // Keys are appended as given, without URL-encoding.
                messageToReport.append( aPair.first );
                messageToReport.append( "=" );
                messageToReport.append( URLEncoder.encode( aPair.second.toString(), "UTF-8" ) );
            }
            else
            {
                shouldCollectReport = true;
            }
        }

        // When any pair was skipped, one non-fatal report lists every pair with NULL for each
        // missing part, and the partial string is still returned instead of failing.
        if( shouldCollectReport )
        {
            StringBuilder pairsString = new StringBuilder( 128 );
            for( Pair<String, Object> aPair : listOfPairs )
            {
                pairsString.append( aPair.first != null ? aPair.first : "NULL" );
                pairsString.append( "=" );
                pairsString.append( aPair.second != null ? aPair.second : "NULL" );
                pairsString.append( "; " );
            }

            NonFatalError.collectReport( "pairsToString failed",
                    new IllegalArgumentException( "List of pairs: " + pairsString ) );
        }

        return messageToReport.toString();
    }

    /**
     * Both the boolean result of delete() and any Throwable are discarded, so the caller never
     * learns whether the file is gone.
     */
    public static void deleteExistentFileSilently( File existentFile )
    {
        try
        {
            existentFile.delete();
        }
        catch( Throwable e )
        {
            // Ignore exception
        }
    }

    public static void deleteSilently( String... fileNames )
    {
        for( String fileName : fileNames )
        {
            Context appContext = CardGameApplication.getAppContext();
            // Each name is resolved inside the app's internal files directory through
            // getFileStreamPath, so it must be a plain file name there, not a path.
            File fileInInternalStorage = appContext.getFileStreamPath( fileName );
            deleteSilently( fileInInternalStorage );
        }
    }

    public static void deleteSilently( File... filesToDelete )
    {
        // listFiles in deleteFilesByMatch returns null when the directory can't be read, so null
        // and empty arrays both mean nothing to delete.
        if( filesToDelete == null || filesToDelete.length == 0 )
            return;

        for( File fileToDelete : filesToDelete )
        {
            if( fileToDelete.exists() )
                deleteExistentFileSilently( fileToDelete );
        }
    }

    /**
     * condition is a regular expression that must match the whole file name, because the filter
     * uses matches(); only direct children of the internal files directory are checked, and an
     * invalid pattern throws PatternSyntaxException from compile.
     */
    public static void deleteFilesByMatch( String condition )
    {
        final Pattern pattern = Pattern.compile( condition );
        FilenameFilter filterByName = (f, s) -> pattern.matcher( s ).matches();
        File[] filteredFiles =
                CardGameApplication.getAppContext().getFilesDir().listFiles( filterByName );
        deleteSilently( filteredFiles );
    }

    /**
     * Each zip entry is written into the internal files directory under the entry's own name;
     * closing the ZipInputStream at the end also closes the caller's stream.
     */
    public static void saveUnzippedFilesFromStream( InputStream stream ) throws IOException
    {
        try( ZipInputStream zis = new ZipInputStream( stream ) )
        {
            ZipEntry zipEntry = null;
            String zipEntryName = null;
            while( ( zipEntry = zis.getNextEntry() ) != null )
            {
                zipEntryName = zipEntry.getName();
                if( zipEntryName.startsWith( "__" ) ) // Skip entries such as __MACOSX
                    continue;

                Context appContext = CardGameApplication.getAppContext();
                File unzippedFile = appContext.getFileStreamPath( zipEntryName );
                // Reading from zis yields only the current entry's bytes; closeEntry then skips
                // any unread remainder so getNextEntry starts at the next entry.
                AdWhirlUtil.streamToFile( zis, unzippedFile );
                zis.closeEntry();
            }
        }
    }

    /**
     * True only for finger or stylus touchscreens; TOUCHSCREEN_NOTOUCH and TOUCHSCREEN_UNDEFINED
     * both count as no touch.
     */
    static boolean isDeviceHasTouch( Activity activity )
    {
        Configuration config = activity.getResources().getConfiguration();
        return config.touchscreen == Configuration.TOUCHSCREEN_FINGER ||
                config.touchscreen == Configuration.TOUCHSCREEN_STYLUS;
    }

    /**
     * Any Throwable while reading the error body turns into null, so callers can put the result
     * straight into an exception message without a nested try.
     */
    static String getServerErrorMessage( HttpsURLConnection conn )
    {
        try
        {
            return AdWhirlUtil.streamToString( conn.getErrorStream() );
        }
        catch( Throwable e ) { return null; }
    }

    /**
     * Posts postData as a JSON body and returns the body of an HTTP 200 response. The lambda gets
     * each attempt's timeout from AdWhirlUtil.doWithProgressiveTimeoutAttempts and uses it for
     * both connect and read; it returns the caught Throwable when an attempt throws, and null once
     * the server has answered with any status.
     */
    static String serverPost( final String serverUrl, final String postData ) throws Throwable
    {
        // One-element arrays act as mutable holders because the lambda can only capture
        // effectively final locals; they carry the last attempt's outcome out of the lambda.
        final Throwable lastError[] = { null };
        final String response[] = { null };

        AdWhirlUtil.doWithProgressiveTimeoutAttempts( timeout ->
        {
            HttpsURLConnection conn = null;
            try
            {
                // Tags this thread's sockets for TrafficStats with the URL's hash so the traffic
                // is attributed to this endpoint.
                TrafficStats.setThreadStatsTag( serverUrl.hashCode() );

                URL url = new URL( serverUrl );
                conn = (HttpsURLConnection)url.openConnection();
                conn.setRequestMethod( "POST" );
                conn.setConnectTimeout( timeout );
                conn.setReadTimeout( timeout );
                conn.setRequestProperty( "Accept", "application/json" );
                conn.setRequestProperty( "Content-type", "application/json" );
                conn.setSSLSocketFactory( (SSLSocketFactory)SSLSocketFactory.getDefault() );
                conn.setDoOutput( true );

                // Send the content
                try( OutputStream os = conn.getOutputStream() )
                {
                    // The whole body is written and the output stream closed before
                    // getResponseCode() reads the status.
                    byte[] postBytesUTF8 = postData.getBytes( D.UTF_8 );
                    os.write( postBytesUTF8 );
                    os.flush();
                }

                // Get response
                int responseCode = conn.getResponseCode();
                // Only 200 counts as success; 400 to 499 becomes an IllegalArgumentException with
                // the server's error text, and every other code, e.g. 201, 302 or 503, becomes an
                // HttpRetryException carrying the code and URL.
                if( responseCode == HttpsURLConnection.HTTP_OK )
                {
                    response[0] = AdWhirlUtil.streamToString(conn.getInputStream());
                    lastError[0] = null; // Success, means reset lastError
                    return null;
                }
                else if( responseCode >= HttpsURLConnection.HTTP_BAD_REQUEST &&
                         responseCode <  HttpsURLConnection.HTTP_INTERNAL_ERROR )
                {
                    // Request rejected by the server
                    lastError[0] =
                            new IllegalArgumentException(
                                    "Request rejected (" + responseCode + "), reason: " +
                                            getServerErrorMessage( conn ) );
                    return null;
                }
                lastError[0] = new HttpRetryException( getServerErrorMessage(conn), responseCode, serverUrl );
                return null;
            }
            catch( Throwable e )
            {
                // Exceptions such as timeouts or SSL failures go back to the attempt helper rather
                // than into lastError, so lastError only ever holds an HTTP-status error.
                return e;
            }
            finally
            {
                // Disconnecting after every attempt, successful or not, releases the connection
                // before the next attempt opens a new one.
                if( conn != null )
                    conn.disconnect();
            }

        });

        // A non-null lastError means the last server response was not 200, and that error is
        // thrown; if no attempt got any response and the helper returns normally, null is
        // returned.
        if( lastError[0] != null )
            throw lastError[0];

        return response[0];
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtmlCompat( String html )
    {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        {
            return Html.fromHtml( html, Html.FROM_HTML_MODE_LEGACY );
        }

        return Html.fromHtml( html );
    }

    public static void openMarketWithAlternativeUrl( Activity activity, String marketURL, String backupURL )
    {
        Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse(marketURL) );
        // The store page opens in its own document task and is kept out of the back stack history.
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT );

        // Try the market URL first, fall back to the alternative one
        try
        {
            activity.startActivity( intent );
        }
        catch( Throwable ex )
        {
            // If starting the market intent throws for any reason, such as no app handling the
            // URL, backupURL is opened instead, and a failure there only shows a toast.
            startExternalIntentByUrl( activity, backupURL, true );
        }
    }

    /**
     * With showErrorToastIfFailed false the original Throwable is rethrown unchanged; with true it
     * is swallowed after a long toast of R.string.noApplication.
     */
    public static void startExternalIntentByUrl( Activity activity, String url, boolean showErrorToastIfFailed )
    {
        try
        {
            activity.startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
        }
        catch( Throwable e )
        {
            if( showErrorToastIfFailed )
            {
                NonFatalError.showLongUIToast( R.string.noApplication );
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Maps the installer package to a suffix: the Play Store package gives .gplay, any package
     * starting with com.amazon gives .amzn, the Huawei and Samsung store packages give .huaw and
     * .smng, and a null or unrecognised installer gives the empty string.
     */
    public static String getStoreName()
    {
        // Get store ID
        String storeId = STORE_ID_NONE;
        Context appContext = CardGameApplication.getAppContext();
        PackageManager packageManager = appContext.getPackageManager();
        String installerName = packageManager.getInstallerPackageName( appContext.getPackageName() );
        if( installerName == null )
        {
            // Empty store means we can't figure out installation source
            storeId = STORE_ID_NONE;
        }
        else if( "com.android.vending".equals( installerName ) )
        {
            storeId = STORE_ID_GP;
        }
        else if( installerName.startsWith( "com.amazon" ) )
        {
            storeId = STORE_ID_AMZ;
        }
        else if( "com.huawei.appmarket".equals( installerName ) )
        {
            storeId = STORE_ID_HUAW;
        }
        else if( "com.sec.android.app.samsungapps".equals( installerName ) )
        {
            storeId = STORE_ID_SMNG;
        }

        return storeId;
    }

    static void handleError( Activity activity, Throwable ex, String message, String errData )
    {
    }

    public static class SolitaireNonFatalError
    {
        /**
         * Builds "<error> <message> (<exception message>)", or "<error> <exception message>" when
         * messageLocalized is null or empty; a null exception message is appended by StringBuilder
         * as the word null.
         */
        static void toastThrowable( Throwable e, String messageLocalized )
        {
            Context appContext = CardGameApplication.getAppContext();
            StringBuilder errorMessage = new StringBuilder( 64 );
            errorMessage.append( appContext.getText( R.string.error ) );
            if( messageLocalized == null || messageLocalized.isEmpty() )
                errorMessage.append( " " ).append( e.getLocalizedMessage() );
            else
                errorMessage.append( " " ).append( messageLocalized ).append( " (" ).append( e.getLocalizedMessage() ).append( ")" );

            NonFatalError.showLongUIToast( errorMessage.toString() );
        }

        /**
         * Shorthand with no extra message, so only the exception's localized message follows the
         * error prefix.
         */
        public static void toastThrowable( Throwable e )
        {
            toastThrowable( e, null );
        }
    }
};
