package com.zenrivio.core;

import java.util.Arrays;
import java.util.Collection;

/**
 * Source types of the cloud accounts, as stored in sources.SourceType.
 */
public class CloudServices {
    public static final Collection<String> KNOWN_SERVICES = Arrays.asList("Facebook", "Dropbox", "GoogleDrive");
}
