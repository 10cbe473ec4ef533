package com.galleza.tasks;

/**
 * Network task with a Boolean result.
 */
public class NetworkTask extends BaseNetworkTask<Boolean> {
}
