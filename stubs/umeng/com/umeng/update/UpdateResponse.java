/*
 * Stand-in for the Umeng update SDK's answer (no registry serves the SDK): it carries nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
