package com.zensatro.im;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Utility class that provides static methods to retrieve properties.
 */
class PropertyUtils
{
	/**
	 * The detected OS name.
	 */
	public static final String OS;

	/**
	 * The detected architecture name.
	 */
	public static final String ARCH;

	/**
	 * The detected platform directory.
	 */
	public static final String PLATFORM_DIR;

	/**
	 * The detected library name prefix.
	 */
	public static final String LIB_PREFIX;

	/**
	 * The detected library name suffix.
	 */
	public static final String LIB_SUFFIX;

	static
	{
		final String osArch = getSystemProperty("os.arch", "unknown");
		String arch;
		// "i.86" must match the whole string, so it accepts i386 or i686 but not a longer name.
		// Names starting with amd64, and x86_64, map to x64.
		if (osArch.equals("x86") || osArch.matches("i.86"))
			arch = "x86";
		else if (osArch.startsWith("amd64") || osArch.equals("x86_64"))
			arch = "x64";
		else
			arch = "unknown";

		final String osName = getSystemProperty("os.name", "unknown");
		String os;
		String libraryPrefix;
		String librarySuffix;
		if (osName.startsWith("Windows"))
		{
			os = "win";
			libraryPrefix = "";
			librarySuffix = ".dll";
		}
		else if (osName.startsWith("Linux") || osName.startsWith("LINUX"))
		{
			os = "lin";
			libraryPrefix = "lib";
			librarySuffix = ".so";
		}
		else if (osName.startsWith("Mac"))
		{
			os = "mac";
			// Mac and Android ignore os.arch and use a fixed architecture name.
			arch = "x86+x64";
			libraryPrefix = "lib";
			librarySuffix = ".dylib";
		}
		else if (osName.startsWith("Android"))
		{
			os = "android";
			arch = "armeabi-v7a";
			libraryPrefix = "lib";
			librarySuffix = ".so";
		}
		else
		{
			os = "unknown";
			libraryPrefix = "lib";
			// An unrecognized OS falls back to the "lib" prefix and the ".a" suffix.
			librarySuffix = ".a";
		}
		final String platDir = os + "-" + arch;

		OS = os;
		ARCH = arch;
		// Only the case where both are unknown collapses to "unknown". Linux on an unrecognized
		// CPU still gives "lin-unknown".
		PLATFORM_DIR = platDir.equals("unknown-unknown") ? "unknown" : platDir;
		LIB_PREFIX = libraryPrefix;
		LIB_SUFFIX = librarySuffix;
	}

	/**
	 * Get the native library to use.
	 * 
	 * @param systemProperties
	 *            the system properties
	 * @param userPropertiesFile
	 *            the file containing the user properties
	 * @return the name of the native library to use
	 */
	public static String getNativeLibrary(final File userPropertiesFile, final Properties systemProperties)
	{
		// A system property takes precedence; the user properties file is read only when the
		// system property is absent or systemProperties is null.
		String libraryName = systemProperties == null ? null : systemProperties.getProperty("com.zensatro.im.library");

		if (libraryName == null)
		{
			InputStream stream = null;
			try
			{
				// A missing or unreadable file raises IOException, which leads to the default
				// name.
				stream = new FileInputStream(userPropertiesFile);
				final Properties userProperties = new Properties();
				userProperties.load(stream);
				libraryName = userProperties.getProperty("com.zensatro.im.library");
				if (libraryName != null)
				{
					final File file = new File(libraryName);
					// A relative path is resolved against the properties file's directory. For
					// example, "lib/voim" next to "conf/im.properties" gives "conf/lib/voim".
					if (!file.isAbsolute())
					{
						final File parentFile = userPropertiesFile.getParentFile();
						if (parentFile != null)
							libraryName = new File(parentFile, libraryName).getPath();
					}
				}
			}
			catch (final IOException e)
			{
				// Nothing to do: fall back to default behavior
			}
			finally
			{
				if (stream != null)
					try
					{
						stream.close();
					}
					catch (final IOException e)
					{
						// Nothing to do: ignore exception
					}
			}
		}

		// Only the first occurrence of each placeholder is replaced. For example,
		// "${libprefix}voim${libsuffix}" on Linux gives "libvoim.so". The default "voim" is
		// returned without substitution.
		return (libraryName == null ? "voim" : libraryName //
				.replaceFirst("\\$\\{platformdir\\}", PLATFORM_DIR) //
				.replaceFirst("\\$\\{libprefix\\}", LIB_PREFIX) //
				.replaceFirst("\\$\\{libsuffix\\}", LIB_SUFFIX));
	}

	/**
	 * Gets a system property.
	 * 
	 * @param key
	 *            the key of the system property
	 * @param defaultValue
	 *            the default value
	 * @return the system property or its default value if the property is not set or security manager does not allow
	 *         access
	 */
	public static final String getSystemProperty(final String key, final String defaultValue)
	{
		String value = defaultValue;
		try
		{
			// Under a security manager that denies access, the default value is kept.
			value = System.getProperty(key, defaultValue);
		}
		catch (final SecurityException e)
		{
			// Nothing to do: fall back to default property
		}
		return value;
	}

	/**
	 * Returns a representation of these properties in a single string.
	 * 
	 * @param properties
	 *            the properties to represent as a string
	 * @return a representation of these properties in a single string
	 */
	public static String toString(Properties properties)
	{
		final String propertiesString;
		// A null input gives null, not an empty string.
		if (properties == null)
		{
			propertiesString = null;
		}
		else
		{
			final StringBuffer buffer = new StringBuffer();
			// Each entry becomes one "key=value" line ending in a newline. Lines follow the
			// table's iteration order, which is unspecified.
			for (Map.Entry<Object, Object> property : properties.entrySet())
			{
				String key = property.getKey().toString();
				String value = property.getValue().toString();
				buffer.append(key).append('=').append(value).append('\n');
			}
			propertiesString = buffer.toString();
		}
		return propertiesString;
	}

}
