// Stand-in for the Foxit PDF SDK: a page range. An empty range means every page.
package com.foxit.sdk.common;

public class Range {
}
