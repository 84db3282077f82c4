// Stand-in for the Umeng update SDK: the description of an available update. There is never one here.
package com.umeng.update;

public class UpdateResponse {
}
