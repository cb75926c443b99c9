/*
 * Holds parsed weather. The constructor creates condition and temperature so the parser can fill
 * them in directly. Until then, the icon is null and the temperature value is 0. The inner classes
 * are non-static, so each instance belongs to an enclosing WeatherData.
 */
package com.calletor.gpsmapcamera.weather.model;

public class WeatherData {
    public WeatherCondition condition;
    public Temperature temperature;

    public WeatherData() {
        condition = new WeatherCondition();
        temperature = new Temperature();
        new Clouds();
        new Sys();
        new Humidity();
        new Wind();
    }

    public class WeatherCondition {
        private String icon;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }

    public class Temperature {
        private float value;

        public float getValue() {
            return value;
        }

        public void setValue(float temp) {
            this.value = temp;
        }
    }

    public class Wind {
    }

    public class Humidity {
    }

    public class Sys {
    }

    public class Clouds {
    }
}
