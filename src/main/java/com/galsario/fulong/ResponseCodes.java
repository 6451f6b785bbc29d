/*
 * Names the numeric result codes the API returns and turns any code into a short English
 * description. describe checks the named codes first and, for a code it has no case for, falls
 * back to a class read from two digits of the number. The 2xxxx to 5xxxx codes end in an
 * HTTP-style status, while the 8xxxx codes are service-specific and only get text through their
 * explicit cases.
 */
package com.galsario.fulong;

/**
 * ResponseCodes returned via API.
 */
public class ResponseCodes {
	/**
	 * The last three digits carry the HTTP-style status, here 200; every named code from 2xxxx to
	 * 5xxxx follows that shape, while the 8xxxx values do not.
	 */
	public static final int SUCCESS  						= 20200;
	public static final int EXTERNAL_AUTH_RESERVED  		= 31301;
	public static final int RESOURCE_ERROR_42416			= 42416; // 4_2_416
	public static final int UNAUTHORIZED			        = 41401; // 4_1_401 Unauthorized
	public static final int ACCOUNT_FORBIDDEN		        = 41403; // 4_1_403 Forbidden
	public static final int ACCOUNT_NOT_FOUND		        = 41404; // 4_1_404 Not Found
	public static final int TWO_STEP_REQUIRED		        = 41405;
	public static final int ERROR_40401						= 40401;
	public static final int PAYMENT_REQUIRED				= 40402; //Payment required
	public static final int FEATURE_DISABLED				= 40403; //Feature Disabled
	public static final int ITEM_NOT_FOUND					= 40404; //Item Not Found
	public static final int INVALID_OR_INACCESSIBLE			= 40416;
	public static final int EXPECTATION_FAILED				= 40417; //Expectation failed
	public static final int UNPROCESSABLE_ENTITY			=	40422; //Unprocessable Entity
	public static final int CONDITION_CONFLICT	            = 40409; //Condition conflict
	public static final int DEVICE_NOT_FOUND	            = 42404; // 4_2_404
	public static final int ACCOUNT_CONFLICT                = 41409; // 4_1_409
	public static final int CONDITIONS_NOT_SATISFIED		= 41416; // 4_1_416
	public static final int EXTERNAL_RESOURCE_UNAVAILABLE	= 50503; // 5_0_503
	public static final int LICENSE_EXPIRED				    = 84025;
	public static final int CODE_NOT_FOUND					= 84045;
	public static final int EVENT_ENDED				        = 84034;
	public static final int EVENT_NOT_FOUND				    = 84044;
	public static final int CODE_EXPIRED					= 84035;
	public static final int PRODUCT_NOT_FOUND				= 84036;
	public static final int USER_NOT_FOUND					= 84041;
	public static final int DEVICE_NOT_FOUND_OR_INVALID		= 84042;
	public static final int USER_MAX_CODES					= 84161;
	public static final int DEVICE_MAX_CODES				= 84162;
	public static final int CODE_NOT_FOR_DEVICE				= 84092;
	public static final int DIFFERENT_USERS_REQUIRED		= 84098;
	public static final int SAME_USER_REQUIRED				= 84168;
	public static final int NOT_DEVICE_OWNER				= 84091;
	public static final int CREATOR_NOT_FOUND				= 84048;
	public static final int CODE_USED						= 84165;
	public static final int SYSTEM_UNAVAILABLE              = 85030;
	
	/**
	 * Pattern strings for the response classes, with x standing for any digit and the first and
	 * third digits fixed; describe tests the same two digits arithmetically and does not read
	 * these strings.
	 */
	public static final String SUCCESS_CLASS         = "2x2xx";
	public static final String REDIRECT_CLASS        = "3x3xx";
	public static final String CLIENT_ERROR_CLASS    = "4x4xx";
	
	/**
	 * Never returns null: a code without its own case yields a class name or Unknown.
	 */
	public static String describe(int errCode) {
		String errString = "";
		switch (errCode) {
			case SUCCESS:
				errString = "Successfully processed. The standard response for successfull requests";
				break;
			case EXTERNAL_AUTH_RESERVED:
				errString = "Reserved for external authentication";
				break;
			case PAYMENT_REQUIRED:
				errString = "Payment required or not allowed to use this product";
				break;
			case FEATURE_DISABLED:
				errString = "Item or Feature Disabled";
				break;
			case ITEM_NOT_FOUND:
				errString = "Item Not Found";
				break;
			case CONDITION_CONFLICT:
				errString = "Condition Conflict";
				break;
			case INVALID_OR_INACCESSIBLE:
				errString = "Invalid or not accessible";
				break;
			case UNAUTHORIZED:
				errString = "Unauthorized. User authentication failed because of using a wrong password";
				break;
			case EXPECTATION_FAILED:
				errString = "Expectation Failed. The user-agent isn't support by the backend";
				break;
			case UNPROCESSABLE_ENTITY:
				errString = "Unprocessable Entity. (Some entities are missing or wrong)";
				break;
			case ACCOUNT_FORBIDDEN:
				errString = "Account forbidden. This account is disabled";
				break;
			case ACCOUNT_NOT_FOUND:
				errString = "Account Not Found. This account isn't in existence";
				break;
			case TWO_STEP_REQUIRED:
				errString = "AAccount need to proceed a 2 Step verification";
				break;
			case DEVICE_NOT_FOUND:
				errString = "Device Not Found";
                break;
			case ACCOUNT_CONFLICT:
				errString = "Account Conflict";
				break;
			case CONDITIONS_NOT_SATISFIED:
				errString = "Conditions Not Satisfied";
				break;
			case EXTERNAL_RESOURCE_UNAVAILABLE:
				errString = "External Resource Unavailable";
				break;
			case LICENSE_EXPIRED:
				errString = "License Expired";
				break;
			case EVENT_ENDED:
				errString = "Event Ended";
				break;
			case USER_NOT_FOUND:
				errString = "User Not Found or Invalid";
				break;
			case DEVICE_NOT_FOUND_OR_INVALID:
				errString = "Device Not Found or Invalid";
                break;
			case EVENT_NOT_FOUND:
				errString = "Event Not Found or Invalid";
				break;
			case CODE_EXPIRED:
				errString = "Code Expired";
                break;
			case CODE_NOT_FOUND:
				errString = "Code Not Found or Invalid";
                break;
			case PRODUCT_NOT_FOUND:
				errString = "Product Not Found or Invalid";
                break;
			case USER_MAX_CODES:
				errString = "User Exceed the Max Number of Codes";
                break;
			case DEVICE_MAX_CODES:
				errString = "Device Exceed the Max Number of Codes";
                break;
			case CODE_NOT_FOR_DEVICE:
				errString = "Code Not for the Device";
                break;
			case NOT_DEVICE_OWNER:
				errString = "Not Device Owner";
                break;
			case CODE_USED:
				errString = "Code Used";
				break;
			case DIFFERENT_USERS_REQUIRED:
				errString = "Must be Different Users";
				break;
			case SAME_USER_REQUIRED:
				errString = "Must be the Same User";
                break;
			case CREATOR_NOT_FOUND:
				errString = "Creator Not Found or Invalid";
				break;
			case SYSTEM_UNAVAILABLE:
				errString = "System Unavailable or Unknown Error";
				break;
			default:
				// For five-digit codes errCode / 10000 is the first digit and (errCode % 1000) /
				// 100 the third; 42416 gives 4 and 4, so the named but caseless
				// RESOURCE_ERROR_42416 reports Client Failure Responses, as does ERROR_40401.
				if (errCode / 10000 == 2 && (errCode % 1000) / 100 == 2) {
					errString = "Successful Responses";
				} else if (errCode / 10000 == 3 && (errCode % 1000) / 100 == 3) {
					errString = "Forwarding Responses";
				} else if (errCode / 10000 == 4 && (errCode % 1000) / 100 == 4) {
					errString = "Client Failure Responses";
				} else {
					// Everything else ends here: 5xxxx codes without a case such as 50500, any
					// unlisted 8xxxx code (84025 would give 8 and 0), six-digit values, and
					// negative codes, since -40400 / 10000 is -4.
					errString = "Unknown";
				}
				break;
		}
		return errString;
	}
}
