package com.cyvazo.capture.aws;

/**
 * Copies of the pool and bucket values also held in AWSUtil.
 */
public class Constants {
    public static String COGNITO_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000"; // <-- Put your own
    // Region of your Cognito pool.
    public static String COGNITO_POOL_REGION = "USEast1";

    public static String BUCKET_NAME = "example-client-upload-test-ios"; // <-- put your own
    // Region of your bucket.
    public static String BUCKET_REGION = "USEast1";
}
