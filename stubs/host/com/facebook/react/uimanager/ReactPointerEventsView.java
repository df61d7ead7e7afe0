// Stand-in for React Native's pointer-events view interface.
package com.facebook.react.uimanager;

public interface ReactPointerEventsView {
  PointerEvents getPointerEvents();
}
