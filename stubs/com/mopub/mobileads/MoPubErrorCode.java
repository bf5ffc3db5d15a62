// Stand-in for the MoPub SDK, which these machines can't have.
package com.mopub.mobileads;

public enum MoPubErrorCode {
	NO_CONNECTION
}
