# Writes briroLor_models2.RData in the current directory: a named list `dlms`
# with one dlm model per customer of the server stand-in's scenario, read by
# DLMConsumptionPredictor. Run from the project root: Rscript src/main/R/models.R
#
# Each model is a local level plus a daily (24-hour) seasonal effect, in dlm's
# form-free "seasonal factors" layout: state = (level, s_t, s_{t-1}, ..., s_{t-22}),
# with the 24 seasonal factors summing to zero. The data fed in are
# whole-population hourly kWh; `scale` is a rough hourly size for each customer,
# and the noise variances are set relative to it (not fitted).
library(dlm)

dailyModel <- function(scale, period = 24) {
    s <- period - 1                         # seasonal states
    p <- 1 + s
    GG <- matrix(0, p, p)
    GG[1, 1] <- 1                           # level: random walk
    GG[2, 2:p] <- -1                        # new factor = -(sum of the last 23)
    if (s > 1) GG[cbind(3:p, 2:s)] <- 1     # shift the older factors down
    W <- matrix(0, p, p)
    W[1, 1] <- (0.02 * scale)^2
    W[2, 2] <- (0.01 * scale)^2
    dlm(FF = matrix(c(1, 1, rep(0, s - 1)), nrow = 1),
        V = (0.05 * scale)^2,
        GG = GG,
        W = W,
        m0 = rep(0, p),
        C0 = diag(1e10, p))                 # diffuse start
}

dlms <- list(
    households = dailyModel(2000),
    offices    = dailyModel(1000),
    shops      = dailyModel(500),
    solarpark  = dailyModel(1000)
)

save(dlms, file = "briroLor_models2.RData")
