package com.talvivan.collect.client;

/**
 * Declares no members, so it holds no state and offers nothing to call.
 */
public class CollectClient_$$ExternalSynthetic0 {
}
