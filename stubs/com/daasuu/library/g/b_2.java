// Stand-in for the FPSAnimator library's tween builder (obfuscated name): b_3 sets the display
// object's position when applied.
package com.daasuu.library.g;

import com.daasuu.library.e_2;

public class b_2 {
    private final e_2 target;

    public b_2(e_2 target) {
        this.target = target;
    }

    public b_3 b() {
        return new b_3();
    }

    public class b_3 {
        private float x;
        private float y;

        public void a(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public void a() {
            target.a(x, y);
        }
    }
}
