"""Kernel Mean Matching: weights training rows so that their kernel mean matches the test rows'.

Usage: python kmm.py <train.csv> <test.csv> <beta.csv>

Both inputs hold comma-separated feature values, one row per line, with no header and no label.
The output holds one weight per training row, in training-row order, one per line. The weights
solve  min 1/2 b'Kb - kappa'b  subject to  0 <= b_i <= B  and  |sum(b) - n_tr| <= n_tr * eps,
with a Gaussian kernel K over the training rows and kappa_i = n_tr/n_te * sum_j k(x_i, x'_j).
"""
import sys

import numpy as np
from scipy.spatial.distance import cdist


def rbf_kernel(a, b, width):
    return np.exp(-cdist(a, b, "sqeuclidean") / (2.0 * width * width))


def project(v, upper, low, high):
    """Closest point to v in the box [0, upper] whose sum lies in [low, high]."""
    b = np.clip(v, 0.0, upper)
    total = b.sum()
    if low <= total <= high:
        return b
    target = high if total > high else low
    # The sum of clip(v - shift) falls as shift grows; find the shift that meets the target.
    lo, hi = v.min() - upper, v.max()
    for _ in range(100):
        shift = (lo + hi) / 2.0
        if np.clip(v - shift, 0.0, upper).sum() > target:
            lo = shift
        else:
            hi = shift
    return np.clip(v - (lo + hi) / 2.0, 0.0, upper)


def kmm(train, test, bound=1000.0, eps=None, iterations=3000):
    n_tr, n_te = len(train), len(test)
    if eps is None:
        eps = (np.sqrt(n_tr) - 1.0) / np.sqrt(n_tr)
    # Kernel width: the median distance between training and test rows.
    width = np.median(cdist(train, test)) or 1.0
    K = rbf_kernel(train, train, width)
    kappa = (n_tr / float(n_te)) * rbf_kernel(train, test, width).sum(axis=1)
    low, high = n_tr * (1.0 - eps), n_tr * (1.0 + eps)

    # Accelerated projected gradient descent on the convex quadratic program.
    step = 1.0 / max(np.linalg.eigvalsh(K)[-1], 1e-12)
    beta = project(np.ones(n_tr), bound, low, high)
    y, t = beta, 1.0
    for _ in range(iterations):
        new_beta = project(y - step * (K @ y - kappa), bound, low, high)
        new_t = (1.0 + np.sqrt(1.0 + 4.0 * t * t)) / 2.0
        y = new_beta + ((t - 1.0) / new_t) * (new_beta - beta)
        if np.abs(new_beta - beta).max() < 1e-8:
            beta = new_beta
            break
        beta, t = new_beta, new_t
    return beta


def main(argv):
    train = np.loadtxt(argv[1], delimiter=",", ndmin=2)
    test = np.loadtxt(argv[2], delimiter=",", ndmin=2)
    np.savetxt(argv[3], kmm(train, test), fmt="%.10g")
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
