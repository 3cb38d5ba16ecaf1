package com.zensatro.im;

/**
 * Lists the C constants used in the native libraries.
 * 
 * Warning: Any modification to these constants must be reflected on the corresponding C header files!
 */
final class NativeConstants
{
	/**
	 * The C voImErrorCode enum.
	 */
	final static class voimErrorCode
	{
		/**
		 * getErrorException compares against these codes. Any value not listed becomes an
		 * InternalErrorException that carries the number.
		 */
		final static int NO_ERROR = 0;

		final static int INVALID_VALUE = 0x01000000;

		final static int INVALID_INDEX = 0x01020002;

		final static int INVALID_OPERATION = 0x02000000;

		final static int OUT_OF_MEMORY = 0x04000001;

		final static int IO_FAILURE = 0x04000002;

		final static int INTERNAL_ERROR = 0x04000004;

		private voimErrorCode()
		{
			// Prevents instantiation of empty class.
		}
	}

	/**
	 * The C voInputType enum.
	 */
	final static class voInputType
	{
		/**
		 * These values are used directly as InputType ordinals.
		 */
		final static int SINGLE_CHARACTER = 0;

		final static int SINGLE_LINE_TEXT = 1;

		final static int MULTIPLE_LINE_TEXT = 2;

		/**
		 * -1 lies outside the ordinal range and is checked before any array indexing.
		 */
		final static int ERR = -1;

		private voInputType()
		{
			// Prevents instantiation of empty class.
		}
	}

	/**
	 * The C voResultItemType enum.
	 */
	final static class voResultItemType
	{
		final static int CHARACTER = 0;

		final static int WORD = 1;

		final static int ERR = -1;

		private voResultItemType()
		{
			// Prevents instantiation of empty class.
		}
	}

	/**
	 * The C voYesNo enum.
	 */
	final static class voYesNo
	{
		/**
		 * The native flag has three states; callers test ERR first.
		 */
		final static int NO = 0;

		final static int YES = 1;

		final static int ERR = -1;

		private voYesNo()
		{
			// Prevents instantiation of empty class.
		}
	}
}
