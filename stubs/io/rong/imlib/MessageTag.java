// Stand-in for the RongCloud IM SDK (io.rong.imlib.MessageTag): names the object name a message content is sent under and whether it is kept and counted.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
	/** Neither kept nor counted. */
	int NONE = 0;
	/** Kept in the conversation. */
	int ISPERSISTED = 1;
	/** Kept and counted as unread. */
	int ISCOUNTED = 3;
	/** A status message: passed on, never kept. */
	int STATUS = 16;

	String value();

	int flag() default ISCOUNTED;
}
