/*
 * An empty class with no fields and no members beyond the default constructor.
 */
package io.v.nutz.web.commons.proc;

public class authProcessor {
}
