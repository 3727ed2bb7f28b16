# Stand-in for R's dlm package, written for this project (the brirolor broker).
# It has only what the project calls: the model constructor dlm() and the Kalman
# filter dlmFilter(). The interface follows dlm's; the code is this project's.
#
# Model (univariate observations, p states):
#   y_t     = FF theta_t + v_t,        v_t ~ N(0, V)
#   theta_t = GG theta_{t-1} + w_t,    w_t ~ N(0, W)
#   theta_0 ~ N(m0, C0)

# Builds a model; FF is 1 x p, V is 1 x 1, GG and W are p x p, m0 has length p,
# C0 is p x p.
dlm <- function(FF, V, GG, W, m0, C0) {
    FF <- as.matrix(FF)
    if (nrow(FF) != 1 && ncol(FF) == 1) FF <- t(FF)
    V <- as.matrix(V)
    GG <- as.matrix(GG)
    W <- as.matrix(W)
    C0 <- as.matrix(C0)
    m0 <- as.numeric(m0)
    p <- length(m0)
    if (nrow(FF) != 1) stop("only univariate observations: FF must have one row")
    if (ncol(FF) != p) stop("FF must have length(m0) columns")
    if (!all(dim(V) == c(1, 1))) stop("V must be 1 x 1")
    if (!all(dim(GG) == c(p, p))) stop("GG must be p x p")
    if (!all(dim(W) == c(p, p))) stop("W must be p x p")
    if (!all(dim(C0) == c(p, p))) stop("C0 must be p x p")
    structure(list(FF = FF, V = V, GG = GG, W = W, m0 = m0, C0 = C0),
              class = "dlm")
}

# Kalman filter over y. Returns a list with the filtered state means m (row 1 is
# m0), the predicted state means a, the one-step-ahead forecasts f and their
# variances Q. An NA in y is forecast without an update (m_t = a_t, C_t = R_t).
# y must be a numeric series; NA is allowed.
dlmFilter <- function(y, mod) {
    if (!inherits(mod, "dlm")) stop("mod must be a dlm model")
    if (is.list(y)) stop("y must be a numeric series, not a list")
    y <- as.numeric(y)
    n <- length(y)
    FF <- mod$FF; GG <- mod$GG; W <- mod$W; V <- mod$V[1, 1]
    p <- length(mod$m0)
    I <- diag(p)
    m <- matrix(NA_real_, n + 1, p)
    a <- matrix(NA_real_, n, p)
    f <- numeric(n)
    Q <- numeric(n)
    mt <- mod$m0
    Ct <- mod$C0
    m[1, ] <- mt
    for (t in seq_len(n)) {
        at <- drop(GG %*% mt)
        Rt <- GG %*% Ct %*% t(GG) + W
        Rt <- (Rt + t(Rt)) / 2
        ft <- drop(FF %*% at)
        Qt <- drop(FF %*% Rt %*% t(FF)) + V
        a[t, ] <- at
        f[t] <- ft
        Q[t] <- Qt
        if (is.na(y[t])) {
            mt <- at
            Ct <- Rt
        } else {
            K <- (Rt %*% t(FF)) / Qt           # p x 1 gain
            mt <- at + drop(K) * (y[t] - ft)
            IKF <- I - K %*% FF
            Ct <- IKF %*% Rt %*% t(IKF) + V * (K %*% t(K))   # Joseph form
            Ct <- (Ct + t(Ct)) / 2
        }
        m[t + 1, ] <- mt
    }
    structure(list(y = y, mod = mod, m = m, a = a, f = f, Q = Q),
              class = "dlmFiltered")
}
