package com.zenrivio.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.zenrivio.logging.LogRouter;

/**
 * The Class SignatureVerifier.
 */
public class SignatureVerifier {

	/** The Constant logTag. */
	private static final String logTag = SignatureVerifier.class
			.getSimpleName();

	/**
	 * Checks for matching signature.
	 *
	 * @param context the context
	 * @param signatures the signatures
	 * @return true, if successful
	 */
	public static boolean hasMatchingSignature(Context context,
			Signature[] signatures) {
		boolean status = false;
		try {

			PackageManager pm = context.getPackageManager();
			PackageInfo pkg = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);

			
			// pkg.signatures holds every signature of this app's own package, and each must appear
			// in the given array. Any exception, including one from a null array, is logged and
			// yields false.
			if (allSignaturesMatch(pkg.signatures, signatures)) {
				status = true;
			}

		} catch (Exception e) {
			ExceptionLogger.logException(logTag, e);
			LogRouter.warnWithThrowable(logTag,
					"isCertificatedSignature()", e);
		}
		return status;
	}

	/**
	 * Check for signature match in package
	 * 
	 * @param signatures
	 * @param signature
	 * @return
	 */
	private static final boolean containsSignature(Signature[] signatures,
			Signature signature) {
		boolean status = false;
		for (Signature sig : signatures) {
			if (signature.equals(sig)) {
				status = true;
				break;
			}
		}
		return status;
	}

	/**
	 * Check if all signatures from package match pass signature
	 * 
	 * @param packageSignatures
	 * @param signatureSet
	 * @return
	 */
	private static final boolean allSignaturesMatch(
			Signature[] packageSignatures, Signature[] signatureSet) {
		boolean status = false;
		for (Signature packageSignature : packageSignatures) {
			if (containsSignature(signatureSet, packageSignature) == false) {
				return status;
			}
		}
		// Reached only when every package signature was found. An empty package array also yields
		// true.
		return true;
	}
}
