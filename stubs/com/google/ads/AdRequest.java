package com.google.ads;

/**
 * Stand-in for the ad SDK's request: the ad service is not rebuilt, so a request carries
 * nothing.
 */
public class AdRequest {
}
