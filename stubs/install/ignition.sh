#!/bin/sh
# Stand-in for the platform's gateway control script (not the platform's): start|stop|checkRuntimes of the stand-in gateway.
# Stand-in installation version: @VERSION@
APP_NAME="gateway"
APP_LONG_NAME="Stand-in Gateway"
#RUN_AS_USER=
cd "$(dirname "$0")" || exit 1
case "$(uname -m)" in aarch64|arm64) JRE=lib/runtime/jre-aarch64 ;; *) JRE=lib/runtime/jre-nix ;; esac
PID=logs/gateway.pid
case "$1" in
  start)
    mkdir -p logs
    nohup "$JRE/bin/java" -cp "$(ls lib/core/common/common*.jar | head -n 1)" GatewayStandIn "$PWD" > logs/wrapper.log 2>&1 < /dev/null &
    echo $! > $PID
    echo "Started $APP_LONG_NAME" ;;
  stop)
    if [ -f $PID ] && kill "$(cat $PID)" 2> /dev/null; then
      while kill -0 "$(cat $PID)" 2> /dev/null; do sleep 0.2; done
    fi
    rm -f $PID
    echo "Stopped $APP_LONG_NAME" ;;
  checkRuntimes)
    # The runtime JRE of the stand-in hands on to this machine's java.
    mkdir -p $JRE/bin
    printf '#!/bin/sh\nexec "%s" "$@"\n' "$(command -v "${JAVA_HOME:+$JAVA_HOME/bin/}java")" > $JRE/bin/java
    chmod +x $JRE/bin/java ;;
  *)
    echo "Usage: $0 start|stop|checkRuntimes" >&2
    exit 1 ;;
esac
