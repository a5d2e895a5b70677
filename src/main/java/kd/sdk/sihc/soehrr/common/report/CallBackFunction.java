package kd.sdk.sihc.soehrr.common.report;

/**
 * A registered spread callback: (callback argument, spread model, calling plugin).
 */
@FunctionalInterface
public interface CallBackFunction<A, B, C> {

    void accept(A a, B b, C c);
}
