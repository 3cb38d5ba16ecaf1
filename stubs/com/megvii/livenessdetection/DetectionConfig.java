/*
 * Stand-in for Megvii's com.megvii.livenessdetection.DetectionConfig (Face++ liveness jar with a
 * native engine, not served by any registry): the per-action time limit.
 */
package com.megvii.livenessdetection;

public class DetectionConfig {

	final long detectionTimeout;

	private DetectionConfig(long detectionTimeout) {
		this.detectionTimeout = detectionTimeout;
	}

	public static class Builder {

		private long detectionTimeout = 10000;

		public Builder setDetectionTimeout(long detectionTimeout) {
			this.detectionTimeout = detectionTimeout;
			return this;
		}

		public DetectionConfig build() {
			return new DetectionConfig(detectionTimeout);
		}
	}
}
