/*
 * Gathers static helpers for S3 uploads with the AWS Android SDK and for showing transfer
 * progress. getTransferUtility builds a TransferUtility on an S3 client, and that client is built
 * on a Cognito credentials provider. All three are made once from the application context and
 * cached in static fields. The pool id, region and time fields must be set before the first
 * getTransferUtility call, because later changes do not reach the cached objects. The other
 * helpers map region strings to Regions, format byte counts, copy a content URI into a private
 * file and fill a progress map from a TransferObserver.
 */
package com.cyvazo.capture.aws;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class AWSUtil {


    /**
     * Read only by getCredProvider, together with AWSRegion, when the cached provider is first
     * created.
     */
    public static String COGNITO_POOLID = "us-east-1:00000000-0000-0000-0000-000000000000";
    public static String BUCKET_NAME = "example-client-upload-test-ios";
    public static Regions AWSRegion =  Regions.US_EAST_1;
    /**
     * getS3Client parses SERVER_TIME as milliseconds. It treats DEVICE_TIME as the device clock
     * reading, in milliseconds, taken when that server time was obtained, and uses both to
     * estimate the current server time.
     */
    public static String SERVER_TIME = "0L";
    public static Long DEVICE_TIME = 0L;

    /**
     * Lazily built singletons: each is created on first need and then reused.
     */
    public static CognitoCachingCredentialsProvider sCredProvider;
    public static AmazonS3Client sS3Client;
    public static TransferUtility sTransferUtility;

    /**
     * Gets an instance of CognitoCachingCredentialsProvider.
     *
     * @param context An Activity context.
     * @return A default provider
     */
    private static CognitoCachingCredentialsProvider getCredProvider(Context context) {
        if (sCredProvider == null) {
            // The application context is passed so that the cached provider does not hold on to
            // the caller's Activity.
            sCredProvider = new CognitoCachingCredentialsProvider(
                    context.getApplicationContext(),
                    COGNITO_POOLID,
                    AWSRegion
            );
        }
        return sCredProvider;
    }

    /**
     * Accepts each region in its hyphenated form or with the hyphens removed, both in lowercase;
     * the hyphen-less form is what removeSmallChar produces. Any other string, uppercase spellings
     * included, falls back to US_EAST_1. A null string throws NullPointerException.
     */
    public static Regions awsRegion(String str){
        if (str.equals("us-gov-west-1") || str.equals("usgovwest1")) {
            return Regions.GovCloud;
        }else if (str.equals("us-east-1") || str.equals("useast1")) {
            return Regions.US_EAST_1;
        }else if (str.equals("us-east-2") || str.equals("useast2")) {
            return Regions.US_EAST_2;
        }else if (str.equals("us-west-1") || str.equals("uswest1")) {
            return Regions.US_WEST_1;
        }else if (str.equals("us-west-2") || str.equals("uswest2")) {
            return Regions.US_WEST_2;
        }else if (str.equals("eu-west-1") || str.equals("euwest1")) {
            return Regions.EU_WEST_1;
        }else if (str.equals("eu-west-2") || str.equals("euwest2")) {
            return Regions.EU_WEST_2;
        }else if (str.equals("eu-central-1") || str.equals("eucentral1")) {
            return Regions.EU_CENTRAL_1;
        }else if (str.equals("ap-south-1") || str.equals("apsouth1")) {
            return Regions.AP_SOUTH_1;
        }else if (str.equals("ap-southeast-1") || str.equals("apsoutheast1")) {
            return Regions.AP_SOUTHEAST_1;
        }else if (str.equals("ap-southeast-2") || str.equals("apsoutheast2")) {
            return Regions.AP_SOUTHEAST_2;
        }else if (str.equals("ap-northeast-1") || str.equals("apnortheast1")) {
            return Regions.AP_NORTHEAST_1;
        }else if (str.equals("ap-northeast-2") || str.equals("apnortheast2")) {
            return Regions.AP_NORTHEAST_2;
        }else if (str.equals("sa-east-1") || str.equals("saeast1")) {
            return Regions.SA_EAST_1;
        }else if (str.equals("ca-central-1") || str.equals("cacentral1")) {
            return Regions.CA_CENTRAL_1;
        }else if (str.equals("cn-north-1") || str.equals("cnnorth1")) {
            return Regions.CN_NORTH_1;
        }else{
            return Regions.US_EAST_1;
        }
    }

    /**
     * Gets an instance of S3 client using a default provider.
     *
     * @param context An Activity context.
     * @return A default S3 client.
     */
    private static AmazonS3Client getS3Client(Context context, boolean isAcceleratedModeEnabled) {
        if (sS3Client == null) {
            sS3Client = new AmazonS3Client(getCredProvider(context.getApplicationContext()));
            // The endpoint comes from the cyvazo.s3.endpoint system property, or is
            // s3.amazonaws.com if that is unset. It is applied only when the client is created.
            sS3Client.setEndpoint(System.getProperty("cyvazo.s3.endpoint", "s3.amazonaws.com"));
        }
        // If SERVER_TIME does not parse as a long, the base stays 0.
        long serverTime = 0L;
        try {
            serverTime = Long.parseLong(SERVER_TIME);
        }catch (Exception e){}

        // Calendar in UTC gives the same epoch milliseconds as System.currentTimeMillis, so the
        // time zone does not change d.
        long d = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
        long diff = System.currentTimeMillis() - DEVICE_TIME;
        // serverTime becomes an estimate of the server clock now: the recorded server time plus
        // the time elapsed on the device since DEVICE_TIME. For example, SERVER_TIME 1,000,000,
        // DEVICE_TIME 990,000 and now 1,010,000 give serverTime 1,020,000 and cd = (1,010,000 -
        // 1,020,000) / 1000 = -10 seconds.
        serverTime += diff;
        long cd = (d - serverTime )/ 1000;
        int value = (int)cd;

        // The offset is device time minus estimated server time, in whole seconds truncated toward
        // zero.
        sS3Client.setTimeOffset(value);
        return sS3Client;
    }

    public static TransferUtility getTransferUtility (Context context, boolean isAcceleratedModeEnabled) {
        // getS3Client is reached only from here, and only while sTransferUtility is null, so the
        // clock offset is applied once, when the utility is first built.
        if (sTransferUtility == null) {
            sTransferUtility = new TransferUtility(getS3Client(context.getApplicationContext(), isAcceleratedModeEnabled),
                    context.getApplicationContext());
        }

        return sTransferUtility;
    }
    /**
     * Divides by 1024 at least once and returns the first unit in which the value drops below 512,
     * with two decimals in the default locale. For example, 300 bytes gives "0.29 KB"; 614,400
     * bytes is 600 KB, so it gives "0.59 MB"; 512 TB or more gives an empty string.
     */
    public static String getBytesString(long bytes) {
        String[] quantifiers = new String[]{
                "KB", "MB", "GB", "TB"
        };
        double speedNum =  bytes;
        for (int i = 0; i < quantifiers.length; i++) {
            speedNum /= 1024;
            if (speedNum < 512) {
                return String.format("%.2f", speedNum) + " " + quantifiers[i];
            }
        }
        return "";
    }
    /**
     * Streams the content behind uri, 2,046 bytes at a time, into a new file named by a random
     * UUID in the app-private SampleImagesDir directory, and returns that file. Nothing here
     * deletes the copy.
     */
    public static File copyContentUriToFile(Context context, Uri uri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        File copiedData = new File(context.getDir("SampleImagesDir", Context.MODE_PRIVATE), UUID.randomUUID().toString());
        copiedData.createNewFile();
        FileOutputStream fos = new FileOutputStream(copiedData);
        byte[] buf = new byte[2046];
        int len = 0;
        while ((len = is.read(buf)) != -1) {
            fos.write(buf, 0, len);
        }
        fos.flush();
        fos.close();
        is.close();

        return copiedData;
    }
    /**
     * Writes one transfer's row values into map under fixed keys. Progress is an integer
     * percentage, so 512 of 2,048 bytes gives 25 and "25%"; "bytes" shows both counts through
     * getBytesString.
     */
    public static void fillMap(
            Map<String, Object> map, TransferObserver observer, boolean isChecked) {
        // With a zero total, the double division yields NaN or Infinity, which the int cast turns
        // into 0 or Integer.MAX_VALUE.
        int progress = (int) ((double) observer.getBytesTransferred() * 100 / observer.getBytesTotal());
        map.put("id", observer.getId());
        map.put("checked", isChecked);
        map.put("fileName", observer.getAbsoluteFilePath());
        map.put("progress", progress);
        map.put("bytes", getBytesString(observer.getBytesTransferred()) + "/" + getBytesString(observer.getBytesTotal()));
        map.put("state", observer.getState());
        map.put("percentage", progress + "%");
    }

    /**
     * Removes the hyphens and lowercases the result, so "US-East-1" is split into "US", "East" and
     * "1" and becomes "useast1".
     */
    public static String removeSmallChar(String str){
        String returnValue;
        try {
            final String delims = "-";
            String[] split = str.split(delims);
            int x = split.length;

            StringBuilder builder = new StringBuilder();
            // split drops trailing empty strings. A string made only of hyphens therefore yields
            // zero pieces, and one with no hyphen or only trailing hyphens yields one piece. Both
            // cases return the string lowercased with its hyphens kept, so "Ab-" gives "ab-".
            if(x==0||x==1) {
                returnValue =  str.toLowerCase();
            }else {
                for(int i = 0 ; i < x ; i++){
                    builder.append(split[i]);
                }
                String result = builder.toString();
                returnValue = result.toLowerCase();
            }
        }catch (Exception e){
            Log.e("TAG", "ex "+ e.getMessage());
            returnValue = str.toLowerCase();
        }
        return returnValue;
    }
}
