# Sourced by build/test.sh and example/run.sh: Debian's aapt and framework-res for the Android
# build, Capacitor's runtime from npm, and the services stand-in started.
if ! command -v aapt >/dev/null || [[ ! -f /usr/share/android-framework-res/framework-res.apk ]]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
[[ -d node_modules/@capacitor/android ]] || npm ci --no-audit --no-fund
bash stubs/start-services.sh
